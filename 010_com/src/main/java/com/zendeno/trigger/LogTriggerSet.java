/*
 * Holds a list of triggers, inherited from TriggerContainer, together with a log destination and a
 * log file name, and runs those triggers against an OutputWriter. The two logging settings are
 * read and written as attributes in readFrom and writeTo, each time after the superclass has
 * handled its part. They also count toward isDefaultState, so a set is default only when it has no
 * triggers and both logging settings are unchanged.
 */
package com.zendeno.trigger;

import com.welneria.codeeditor.core.CodeEditorException;
import com.welneria.framework.model.KeyedOption;
import com.zendeno.config.output.OutputWriter;

import java.io.IOException;

import org.jdom2.Element;

/**
 * A collection of triggers, plus a specific logging destination.
 * 
 */
public class LogTriggerSet extends TriggerContainer {
	private static final LogTarget DEFAULT_TARGET = LogTarget.STDOUT;
	private static final String DEFAULT_FILE = "";
	
	private LogTarget logTarget = DEFAULT_TARGET;
	private String logFile = DEFAULT_FILE;
	
	public LogTarget getLogTarget() {
		return logTarget;
	}
	
	public void setLogTarget(LogTarget logTarget) {
		// The previous value is read before the field is overwritten, so the event can carry both
		// the old and the new target.
		firePropertyChange("logTarget", this.logTarget, logTarget);
		this.logTarget = logTarget;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		firePropertyChange("logFile", this.logFile, logFile);
		this.logFile = logFile;
	}
	
	@Override
	public void readFrom(Element element) {
		super.readFrom(element);
		// The current value is passed as the fallback argument, and the result is cast back from
		// Enum.
		logTarget = (LogTarget) readEnum(element, "logTarget", (Enum) logTarget); //$NON-NLS-1$
		logFile = readString(element, "logFile", logFile); //$NON-NLS-1$
	}
	
	@Override
	public void writeTo(Element element) {
		super.writeTo(element);
		writeAttribute(element, "logTarget", (KeyedOption) logTarget); //$NON-NLS-1$
		writeAttribute(element, "logFile", logFile); //$NON-NLS-1$
	}
	
	public void executeTriggers(OutputWriter outputWriter) throws IOException, CodeEditorException {
		for (Trigger trigger : getTriggers()) {
			// Each trigger gets its own section, titled with its description in double quotes, and
			// its actions run inside that section.
			outputWriter.beginSection("Trigger \"" + trigger.getDescription() + '"');
			trigger.executeActions(outputWriter);
			outputWriter.endSection();
		}
	}

	@Override
	protected boolean isDefaultState() {
		// Uses equals for the file name, so logFile is expected to be non-null here.
		return super.isDefaultState() && logTarget == DEFAULT_TARGET && logFile.equals(DEFAULT_FILE);
	}
}
