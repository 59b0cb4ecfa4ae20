/*
 * Builds four int tables, one per enum, each mapping a constant's ordinal to a small case number
 * for switches to branch on. Every table is sized to its enum's values() at class load, so any
 * ordinal indexes in range, and ordinals not listed keep the default 0, which matches no case. All
 * tables are filled once, in the static initializer, when the class is first used.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.event.AgentEventType;
import com.zendeno.core.comm.event.SettingChangeType;
import com.zendeno.core.comm.response.ErrorCode;
import com.zendeno.session.startup.StartupMode;

// ordinal lookup tables for switches over enums
class EnumSwitchMaps {
	static final int[] $SwitchMap$com$zendeno$session$startup$StartupMode;
	static final int[] $SwitchMap$com$zendeno$core$comm$event$AgentEventType;
	static final int[] $SwitchMap$com$zendeno$core$comm$event$SettingChangeType;
	/**
	 * ErrorCode table: ERROR_OK maps to 1, ERROR_GENERAL to 2 and ERROR_TEMP_FILE to 3.
	 */
	static final int[] $SwitchMap$com$zendeno$core$comm$response$ErrorCode = new int[ErrorCode.values().length];

	static {
		// Each assignment sits in its own try so a constant missing from the enum at run time
		// throws NoSuchFieldError for that entry alone and the rest of the table still loads.
		try {
			$SwitchMap$com$zendeno$core$comm$response$ErrorCode[ErrorCode.ERROR_OK.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
			// Nothing to do here: the missing constant's slot stays 0.
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$response$ErrorCode[ErrorCode.ERROR_GENERAL.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$response$ErrorCode[ErrorCode.ERROR_TEMP_FILE.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
			;
		}

		// SettingChangeType table: OPTION is 1, GENERAL_SETTING 2, INTERACTIVE 3; any other
		// ordinal reads 0.
		$SwitchMap$com$zendeno$core$comm$event$SettingChangeType = new int[SettingChangeType.values().length];

		try {
			$SwitchMap$com$zendeno$core$comm$event$SettingChangeType[SettingChangeType.OPTION.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$SettingChangeType[SettingChangeType.GENERAL_SETTING.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$SettingChangeType[SettingChangeType.INTERACTIVE.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
			;
		}

		// AgentEventType constants get 1 through 13 in the order listed, PARAMETERS_SET first and
		// PROGRESS_INFO last; CONNECTION_LOST's ordinal slot, for example, holds 5.
		$SwitchMap$com$zendeno$core$comm$event$AgentEventType = new int[AgentEventType.values().length];

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.PARAMETERS_SET.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.CONNECTION_ESTABLISHED.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.RETRANSFORMATION_INCOMPLETE.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.UNRECOVERABLE_ERROR.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.CONNECTION_LOST.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.TIMED_OUT.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.UNKNOWN_HOST.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.NO_VALID_PORT.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.WRONG_LIBRARY_VERSION.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.INVALID_LIBRARY_VERSION_ANSWER.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.DATA_AVAILABLE.ordinal()] = 11;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.COMMAND_PROCESSED.ordinal()] = 12;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$core$comm$event$AgentEventType[AgentEventType.PROGRESS_INFO.ordinal()] = 13;
		} catch (NoSuchFieldError ignored) {
			;
		}

		// StartupMode table: ATTACH is 1 and LAUNCH is 2.
		$SwitchMap$com$zendeno$session$startup$StartupMode = new int[StartupMode.values().length];

		try {
			$SwitchMap$com$zendeno$session$startup$StartupMode[StartupMode.ATTACH.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
			;
		}

		try {
			$SwitchMap$com$zendeno$session$startup$StartupMode[StartupMode.LAUNCH.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
			;
		}

	}
}
