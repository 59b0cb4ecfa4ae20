/*
 * Dispatches on the first command-line argument. pkexec starts the ProcessHelper server; no
 * argument or any other value does nothing, and main returns.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.elevated.ProcessHelper;

public class Starter {

    public static final String PK_EXEC_SERVER = "pkexec";
    
    public static void main(String[] args) {
        if (args.length > 0) {
            switch (args[0]) {
            case PK_EXEC_SERVER:
                ProcessHelper.startServer();
                break;
            default:
                //NoOp
            }
        }
    }

}
