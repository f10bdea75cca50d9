/*
 * Holds the content URIs of the two survey tables, both under one authority, with each path naming
 * the table the provider matches it to.
 */
package com.obdarel.wearable.smartband2.user.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class UserSurveyContract {
    public interface WatchTable extends BaseColumns {
		Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.user/watch_table");
	}

    public interface MoveTable extends BaseColumns {
		Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.user/move_table");
	}
}
