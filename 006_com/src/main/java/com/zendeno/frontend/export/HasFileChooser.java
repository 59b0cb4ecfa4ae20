/*
 * Lets a component expose the ExportView it uses for exports.
 */
package com.zendeno.frontend.export;

public interface HasFileChooser {

    ExportView getFileChooser();
}
