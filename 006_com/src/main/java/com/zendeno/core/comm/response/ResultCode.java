package com.zendeno.core.comm.response;

/**
 * @see FileResponse
 */
public enum ResultCode {

    /**
     * the file was obtained successfully.
     */
    ERROR_OK,
    /**
     * the response contained no data.
     */
    ERROR_NO_DATA,
    /**
     * we had some sort of unexpected error, and have to do error handling.
     */
    ERROR_GENERAL,
    /**
     * the file could not be written to disk.
     */
    ERROR_TEMP_FILE,
    /**
     * the checksum of the transferred file did not match.
     */
    ERROR_CRC;

    /**
     * Only ERROR_OK means success; FileResponse starts at ERROR_GENERAL.
     */
    private ResultCode() {
    }
}
