/*
 * Holds a class name and a readable origin description for one compiled script class, plus line
 * counts that the compiler records when the source is added and later reads when it maps compiler
 * messages back to script lines.
 */
package com.zendeno.script;

public class ScriptClassOrigin
{
    private String className;
    private String originDescription;

    private int lineOffset = 0;
    private int packageDepth = 0;
    private int headerLines = 0;

    public ScriptClassOrigin(String className, String originDescription)
    {
        this.className = className;
        this.originDescription = originDescription;
    }


    public String getClassName()
    {
        return className;
    }

    public String getOriginDescription()
    {
        return originDescription;
    }


    /**
     * Called from the compiler's sourceAdded hook with the prefix lines, the header lines and the
     * script's line count; until that call all three stay zero.
     */
    public void setLineInfo(int packageDepth, int headerLines, int lineOffset)
    {
        this.packageDepth = packageDepth;
        this.headerLines = headerLines;
        this.lineOffset = lineOffset;
    }

    public int getLineOffset()
    {
        return lineOffset;
    }

    public int getPackageDepth()
    {
        return className.contains(".") ? 1 : 0;
    }

    public int getHeaderLines()
    {
        return packageDepth;
    }

    public int getTrailerLines()
    {
        return headerLines;
    }

    @Override
    public String toString()
    {
        return "ScriptClassOrigin{" +
                "className='" + className + '\'' +
                ", originDescription='" + originDescription + '\'' +
                '}';
    }

}
