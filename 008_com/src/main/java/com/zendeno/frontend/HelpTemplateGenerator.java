/*
 * Writes a help-topic XML file that lists every InspectionType, and is run once through main.
 * writeTemplate opens the output and writes, in order, the header from writeHeader, one item per
 * inspection, and the footer from writeFooter. The order matters because the header opens the
 * helptopic and body elements that the footer closes. Each description passes through
 * writeLiteral, so its markup lands inside CDATA and is not parsed as XML.
 */
package com.zendeno.frontend;

import com.sylanex.text.HtmlEscaper;
import com.zendeno.frontend.heap.views.analysis.SelectionListener;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.inspection.types.Inspection;
import com.zendeno.frontend.report.item.ReportItem;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.List;

public class HelpTemplateGenerator {
    private static final String HTML_TAG = "<html>";

    public static void main(String[] args) throws Exception {
        writeTemplate();
    }

    private static void writeTemplate() throws Exception {
        // The name is relative, so the file is created in the working directory; the charset
        // matches the encoding declared in writeHeader.
        PrintWriter pw = new PrintWriter("template_allInspections.xml", "ISO-8859-1");

        writeHeader(pw);
        pw.println("<list>");

        for (InspectionType inspectionType : InspectionType.values()) {
            pw.print("<item title=\"");
            pw.print(inspectionType.toString());
            // A non-empty category is appended in brackets, so category C gives the title "<type>
            // [C]"; an empty category adds nothing.
            String category = inspectionType.getCategory().toString();
            if (!category.isEmpty()) {
                pw.print(" [");
                pw.print(HtmlEscaper.escape(category, false, true));
                pw.print("]");
            }
            pw.println("\">");

            writeLiteral(pw, inspectionType.getDescription());
            pw.println();

            Class<?> inspectionClass = inspectionType.getInspectionClass();
            // Every inspection class needs a public constructor taking (InspectionType,
            // SelectionListener). If one lacks it, getConstructor throws and main stops with the
            // file only partly written. The listener is null because the instance is only used to
            // read its parameter list.
            Constructor<?> constructor = inspectionClass.getConstructor(InspectionType.class, SelectionListener.class);
            Inspection inspection = (Inspection) constructor.newInstance(inspectionType, null);
            List<ReportItem> paramFields = inspection.createParameters();
            // A parameter list with one entry or none produces no options section, and entries
            // with a null label are skipped inside it.
            if (paramFields.size() > 1) {
                pw.print("<br/><br/>Configuration options:");
                pw.println("<list>");
                for (ReportItem field : paramFields) {
                    if (field.getLabel() != null) {
                        pw.print("<item title=\"");
                        pw.print(field.getLabel());
                        pw.print("\">");
                        writeLiteral(pw, field.getDescription());
                        pw.print("</item>");
                    }
                }
                pw.println("</list>");
            }
            pw.print("</item>");
        }

        pw.println("</list>");

        writeFooter(pw);

        pw.close();
    }

    private static void writeHeader(PrintWriter pw) {
        pw.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        pw.println("<!DOCTYPE helptopic PUBLIC \"urn:helpdocs.example:help:helptopic\" \"http://www.helpdocs.example/dtd/helptopic.dtd\">");
        pw.println("<helptopic>");
        pw.println("<title>Template</title>");
        pw.println("<body>");
    }

    private static void writeFooter(PrintWriter pw) {
        pw.println("</body>");
        pw.println("</helptopic>");
    }

    private static void writeLiteral(PrintWriter pw, String description) {
        // Only a leading lowercase <html> is removed, so "<html>Counts <b>x</b>" becomes "Counts
        // <b>x</b>". The description must be non-null because startsWith is called on it.
        if (description.startsWith(HTML_TAG)) {
            description = description.substring(HTML_TAG.length());
        }
        pw.print("<literal>");
        pw.print("<![CDATA[");
        pw.print(description);
        pw.print("]]>");
        pw.print("</literal>");
    }
}
