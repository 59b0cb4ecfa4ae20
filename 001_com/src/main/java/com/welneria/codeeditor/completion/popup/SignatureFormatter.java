/*
 * Turns a JVM method descriptor into readable type text on a StyledLabelBuilder. appendSignature
 * writes the parameter list in parentheses, and appendParameters writes only the part after ')';
 * both feed the one scanner, appendTypes. Primitive codes become Java keywords, and L...; names go
 * through the AnalysisService with '/' turned into '.'. Primitive type names and all parameter
 * names go through the ParameterAdder with their zero-based index, so the caller chooses their
 * styling; class type names are added directly.
 */
package com.welneria.codeeditor.completion.popup;

import com.welneria.codeeditor.completion2.AnalysisService;
import com.jidesoft.swing.StyledLabelBuilder;

public class SignatureFormatter {
    
    @FunctionalInterface
    public interface ParameterAdder {
        void addParameter(StyledLabelBuilder builder, String text, int index);
    }
    
    private AnalysisService typeNames;
    private ParameterAdder parameterAdder;

    public SignatureFormatter(AnalysisService typeNames, ParameterAdder parameterAdder) {
        this.typeNames = typeNames;
        this.parameterAdder = parameterAdder;
    }

    public void appendSignature(StyledLabelBuilder builder, String signature, String[] prmBindings) {
        builder.add("(");
        appendTypes(builder, signature, prmBindings);
        builder.add(")");
    }

    public void appendParameters(StyledLabelBuilder builder, String signature) {
        // indexOf gives -1 when there is no ')', which makes start 0 and ends the call with no
        // output. For "(I)V", start is 3, so only "V" is scanned, giving void.
        int start = signature.indexOf(')') + 1;
        if(start <= 0) {
            return;
        }
        appendTypes(builder, signature.substring(start), null);
    }

    /**
     * Example: "(ILjava/lang/String;)V" skips '(' as an unknown code and writes int as index 0. It
     * then writes a comma and the AnalysisService text for "Ljava.lang.String;" as index 1, and
     * stops at ')'.
     */
    private void appendTypes(StyledLabelBuilder builder, String signature, String[] prmBindings) {
        int arrayDimensions = 0;

        int parameterIndex = 0;
        int parameterCount = 0;
        char[] chars = signature.toCharArray();
        StringBuilder classBuilder = null;
        int genericDepth = 0;
        int length = chars.length;
        for(int i = 0; i < length; i++) {
            char c = chars[i];
            if(isDescriptorEnd(c))
                break;

            if(classBuilder != null) {
                // '<' and '>' track nesting, so a ';' inside type arguments, as in
                // Ljava/util/List<Ljava/lang/String;>;, does not end the outer type.
                if(c == '<') {
                    genericDepth++;
                    classBuilder.append(c);
                    continue;
                }
                if(c == '>') {
                    genericDepth--;
                    classBuilder.append(c);
                    continue;
                }
                if(c != ';') {
                    classBuilder.append(c == '/' ? '.' : c);
                    continue;
                }

                classBuilder.append(c);
                if(genericDepth == 0) {
                    var typeName = typeNames.getSourceText(classBuilder.toString());
                    builder.add(typeName);
                    classBuilder = null;
                    appendParameterName(builder, prmBindings, parameterIndex);
                    parameterIndex++;
                }
            }
            else {
                String type;
                switch(c) {
                    case 'Z':
                        type = "boolean";
                        break;
                    case 'B':
                        type = "byte";
                        break;
                    case 'C':
                        type = "char";
                        break;
                    case 'S':
                        type = "short";
                        break;
                    case 'I':
                        type = "int";
                        break;
                    case 'F':
                        type = "float";
                        break;
                    case 'J':
                        type = "long";
                        break;
                    case 'D':
                        type = "double";
                        break;
                    case 'L':
                        classBuilder = new StringBuilder();
                        classBuilder.append(c);
                        type = "";
                        break;
                    case 'V':
                        type = "void";
                        break;
                    case '[':
                        arrayDimensions++;
                        continue;
                    default:
                        continue;
                }
                // parameterCount counts every type start, so a separator goes before every type
                // except the first.
                if(parameterCount++ > 0)
                    builder.add(", ");
                
                if(!type.isEmpty()) {
                    int index = parameterIndex++;
                    parameterAdder.addParameter(builder, type, index);
                    appendParameterName(builder, prmBindings, index);
                }
            }
            // pending array brackets follow the element type
            if(c != 'L') {
                // A '[' moves on with continue, so brackets pile up until a type ends. For a class
                // type they wait for its closing ';'. In both cases they land after the parameter
                // name, so "[I" with the name a gives "int a[]".
                builder.add("[]".repeat(arrayDimensions));
                arrayDimensions = 0;
            }
        }
    }

    private void appendParameterName(StyledLabelBuilder builder, String[] prmBindings, int index) {
        // A name is added only when bindings were given and cover the index. appendParameters
        // passes null, so it never adds names.
        if(prmBindings != null && index < prmBindings.length) {
            builder.add(" ");

            parameterAdder.addParameter(builder, prmBindings[index], index);
        }
    }

    private static boolean isDescriptorEnd(char c) {
        return c == ')' || c == ' ';
    }
}
