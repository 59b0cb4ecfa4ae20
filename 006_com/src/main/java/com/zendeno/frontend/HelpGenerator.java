/*
 * Writes an XML help template named template_allInspections.xml with one list item per
 * InspectionType. Each item holds the inspection's title and category, its description, and the
 * labelled configuration properties of its parameter panel. The panels are created by reflection
 * only to read their property descriptions. The file goes to the current working directory and is
 * encoded in ISO-8859-1, which matches the encoding declared in the header.
 */
package com.zendeno.frontend;

import com.welneria.framework.text.ReportWriter;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.parameter.ParameterPanel;
import com.zendeno.frontend.inspection.property.Property;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.List;

public class HelpGenerator
{
    private static final String HTML_PREFIX = "<html>";
    
    public static void main(String[] args) throws Exception
    {
        generateTemplate();
    }
    
    private static void generateTemplate() throws Exception
    {
        PrintWriter writer = new PrintWriter("template_allInspections.xml", "ISO-8859-1");
        writeHeader(writer);
        
        writer.println("<list>");
        for (InspectionType inspectionType : InspectionType.values()) {
            writer.print("<item title=\"");
            writer.print(inspectionType.toString());
            // The category is appended in brackets only when its text is non-empty, escaped with
            // ReportWriter.escapeText.
            String category = inspectionType.getCategory().toString();
            if (!category.isEmpty()) {
                writer.print(" [");
                writer.print(ReportWriter.escapeText(category, false, true));
                writer.print("]");
            }
            writer.println("\">");
            
            writeLiteral(writer, inspectionType.getDescription());
            writer.println();
            
            // Each implementation class must have a public constructor taking an InspectionType
            // and a RefreshHandler. Otherwise getConstructor throws and the exception propagates
            // out of main, ending generation.
            final Class<? extends ParameterPanel> parameterPanelClass = inspectionType.getImplementationClass();
            final Class classArray[] = {InspectionType.class, RefreshHandler.class};
            // No RefreshHandler is passed, because the panel is only asked for its property list.
            final Object objArray[] = {inspectionType, null};
            final Constructor constructor = parameterPanelClass.getConstructor(classArray);
            ParameterPanel parameterPanel = (ParameterPanel)constructor.newInstance(objArray); 

            List properties = parameterPanel.createProperties();
            // The options sub-list is written only when the panel has more than one property.
            // Properties with a null label are left out of it.
            if (properties.size() > 1) {
                writer.print("<br/><br/>Configuration options:");
                writer.println("<list>");
                for (Property property : (List<Property>)properties) {
                    if (property.getLabel() != null) {
                        writer.print("<item title=\"");
                        writer.print(property.getLabel());
                        writer.print("\">");
                        writeLiteral(writer, property.getDescription());
                        writer.print("</item>");
                    }
                }
                writer.println("</list>");
            }
            
            writer.print("</item>");
        }
        writer.println("</list>");
        
        writeFooter(writer);
        writer.close();
    }
    
    private static void writeHeader(PrintWriter writer)
    {
        writer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        writer.println("<!DOCTYPE helptopic PUBLIC \"urn:vendor.example:help:helptopic\" \"http://www.vendor.example/dtd/helptopic.dtd\">");
        writer.println("<helptopic>");
        writer.println("<title>Template</title>");
        writer.println("<body>");
    }
    
    private static void writeFooter(PrintWriter writer)
    {
        writer.println("</body>");
        writer.println("</helptopic>");
    }

    /**
     * Strips a leading "<html>" marker and wraps the rest in a CDATA section, so any markup in the
     * text is written verbatim rather than parsed as XML.
     */
    private static void writeLiteral(PrintWriter writer, String literal)
    {
        if (literal.startsWith(HTML_PREFIX)) {
            literal = literal.substring(HTML_PREFIX.length());
        }
        writer.print("<literal>");
        writer.print("<![CDATA[");
        writer.print(literal);
        writer.print("]]>");
        writer.print("</literal>");
    }
}
