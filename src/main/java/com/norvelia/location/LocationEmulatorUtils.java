/*
 * Interface holding shared path and numeric constants; its fields are implicitly public static
 * final.
 */
package com.norvelia.location;

public interface LocationEmulatorUtils {

    final String LOG_DIR = "/com.norvelia";
    final String FILE_NAME = "/norvelia.txt";
    final String LOG_FILE_NAME = "/ci_location_update_logs.txt";
    final double SPEED_LIMIT=50.699999999999996;
    final long FAST_FORWARD=1;
}
