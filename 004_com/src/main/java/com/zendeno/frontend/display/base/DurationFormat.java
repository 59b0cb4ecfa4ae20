/*
 * Formats a duration given in microseconds as minutes:seconds with optional millisecond and
 * microsecond fields chosen by a Resolution, and supplies localized labels for those resolutions.
 */
package com.zendeno.frontend.display.base;

import com.zendeno.frontend.FrontendMessages;

public abstract class DurationFormat {
    
    /**
     * Each divisor is the number of microseconds per unit; formatDuration itself does not read it.
     */
    public enum Resolution {
        SECONDS(FrontendMessages.getMessage("resolution.seconds"), 1000*1000),
        MILLISECONDS(FrontendMessages.getMessage("resolution.milliseconds"), 1000),
        MICROSECONDS(FrontendMessages.getMessage("resolution.microseconds"), 1);
        
        private String _label;
        private int _divisor;
        
        private Resolution(String label, int divisor) {
            _label = label; 
            _divisor = divisor;
        }
        
        public String getLabel() {
            return _label;
        }
        
        public int getDivisor() {
            return _divisor;
        }
    }
    
    /**
     * Splits r into microseconds, milliseconds, seconds and whole minutes, padding seconds to two
     * digits. Zero or negative input yields an empty string unless padZero is set, in which case
     * negatives clamp to 0 and give 0:00. Example: r = 61234567 at MICROSECONDS gives 567 µs, 234
     * ms, 1 s and 1 min, so 1:01.234.567; at SECONDS it is 1:01.
     */
    public static String formatDuration(long r, boolean padZero, Resolution resolution) {
        if (padZero && r < 0) {
            r = 0;
        }
        
        // Special case "zero".
        String formatted = "";
        
        if (r >= 0 && (r != 0 || padZero)) {
            long microseconds = r % 1000;
            r = r / 1000;
            long milliseconds = r % 1000;
            r = (int) (r / 1000);
            long seconds = r % 60;
            r = r / 60;
            String minutes = Long.toString(r);
            
            StringBuffer buffer = new StringBuffer();
            
            buffer.append(minutes);
            buffer.append(':');
            
            if (seconds < 10) {
                buffer.append('0');
            }
            
            buffer.append(seconds);

            if ((resolution == Resolution.MILLISECONDS) || (resolution == Resolution.MICROSECONDS)) {
                appendFraction(buffer, milliseconds);
                
                // microseconds
                if (resolution == Resolution.MICROSECONDS) {
                    appendFraction(buffer, microseconds);
                }
            }
            
            formatted = buffer.toString();
        }
        
        return formatted;
    }
    
    /**
     * Pads to three digits after the dot: 5 becomes .005 and 45 becomes .045.
     */
    private static void appendFraction(StringBuffer formatted, long r) { 
        formatted.append('.');
        if (r < 100) {
            formatted.append('0');
        }
        
        if (r < 10) {
            formatted.append('0');
        }
        
        formatted.append(r);
    }
}
