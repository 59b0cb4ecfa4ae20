/*
 * Recording action keyed startRecording that keeps a second set of options marked for reset
 * alongside the enabled options. Only options whose supportsReset returns true may be queried or
 * changed in that set. For those options, the per-option child element also carries a resetData
 * flag, on write and on read.
 */
package com.zendeno.action;

import java.util.EnumSet;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;

public class StartRecordingAction extends RecordingAction {
    /**
     * Maps the key startRecording to this class.
     */
    public static final ActionFactory startRecordingType = new ActionFactory() {
        public String getKey() {
            return "startRecording";
        }

        public Class<? extends Action2> getActionClass() {
            return StartRecordingAction.class;
        }
    };

    private EnumSet<RecordingOption> resetOptions;

    public StartRecordingAction() {
        super("startRecording");
        resetOptions = EnumSet.noneOf(RecordingOption.class);
    }

    public StartRecordingAction(EnumSet<RecordingOption> enabledOptions, EnumSet<RecordingOption> resetOptions) {
        super("startRecording", enabledOptions);
        // A null reset set becomes empty; otherwise the given set is kept directly.
        this.resetOptions = (resetOptions != null ? resetOptions : EnumSet.noneOf(RecordingOption.class));
    }

    public StartRecordingAction(RecordingOption option, boolean reset) {
        super("startRecording", EnumSet.of(option));
        // Enables one option and, if reset is true, marks the same option for reset. For example,
        // (X, true) makes both sets equal {X}.
        this.resetOptions = (reset ? EnumSet.of(option) : EnumSet.noneOf(RecordingOption.class));
    }

    public boolean isResetOption(RecordingOption option) {
        if (!option.supportsReset())
            throw new IllegalArgumentException(option.toString());
        return resetOptions.contains(option);
    }

    public void setResetOption(RecordingOption option, boolean reset) {
        if (!option.supportsReset())
            throw new IllegalArgumentException(option.toString());
        boolean changed;
        if (reset)
            changed = resetOptions.add(option);
        else
            changed = resetOptions.remove(option);
        // Fires a resetData event carrying nulls, and only when the set changed.
        if (changed)
            fireStringChange("resetData", null, null);
    }

    @Override
    protected void readOption(Element element, RecordingOption option) {
        super.readOption(element, option);
        // Options without reset support ignore any stored resetData attribute.
        if (option.supportsReset()) {
            boolean reset = readBoolean(element, "resetData", false);
            if (reset)
                resetOptions.add(option);
        }
    }

    @Override
    protected void writeOption(Element element, RecordingOption option) {
        super.writeOption(element, option);
        if (option.supportsReset())
            writeBoolean(element, "resetData", resetOptions.contains(option));
    }
}
