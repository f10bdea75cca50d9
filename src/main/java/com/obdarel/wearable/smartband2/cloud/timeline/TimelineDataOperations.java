package com.obdarel.wearable.smartband2.cloud.timeline;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline table helpers built on CloudTimelineData, so every query, update and delete is also
 * limited to the current user's rows. The dirty and request_id columns carry the upload state.
 */
public class TimelineDataOperations implements CloudProviderContract.TimelineTable
{
	
	/**
	 * query data by state and time
	 * 
	 * @param cr
	 * @param state e.g. "activity"
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public synchronized static List<CloudTimelineData> queryByStateAndTime(ContentResolver cr, String state, long startTime, long endTime)
	{
		List<CloudTimelineData> list = null;

		if (cr != null)
		{
			Logger.d("TimelineDataOprationInterface", "timeline_table selectHealthInfo startTime:" + startTime + ", endTime:" + endTime);

			// "?1".."?3" are SQLite numbered parameters, bound by position in selectionArgs. Both
			// ends of this range are inclusive.
			String selection  = "(state=?1 AND start_time>=?2 AND start_time<=?3)";
			String [] selectionArgs = { state, String.valueOf(startTime), String.valueOf(endTime) };
			// Start and end both 0 means no state or time filter: every row of the current user
			// comes back, oldest first.
			if (startTime == 0 && endTime == 0)
			{
				selection = null;
				selectionArgs = null;
			}
			list = CloudTimelineData.queryList(cr, selection, selectionArgs, "start_time ASC");
		}
		return list;
	}
	
	/**
	 * save a piece of timeline raw data
	 * @param cr
	 * @param data
	 * @param isShouldUpload 
	 * @return return table id, 0 is default for failed.
	 */
	public static long saveTimelineData(ContentResolver cr, CloudTimelineData data, boolean isShouldUpload)
	{
		long resId = 0;

		if (cr != null && data != null)
		{
			if (data.getStartTime() < 1000)
			{
				return resId;
			}

			// dirty is set before the insert so the stored row carries the upload flag.
			data.setDirty(isShouldUpload);
			CloudTimelineData.insert(cr, data);
			resId = data.getId();

			Logger.d("TimelineDataOprationInterface", "timeline_table insert Timeline," + data.getState() + " save_time:" + data.getStartTime() + ", dirty:" + isShouldUpload + ", res:" + resId);
		}

		return resId;
	}
	
	/**
	 * batch save timeline item to database
	 * @param cr
	 * @param dataList
	 * @param isShouldUpload
	 * @return return table ids, -1 for a failed item; items with a start time below 1000 are skipped.
	 */
    public static List<Long> saveTimelineDatas(ContentResolver cr, List<CloudTimelineData> dataList, boolean isShouldUpload)
    {
        List<Long> resultIdList = null;
        if (cr != null && dataList != null)
        {
        	resultIdList = new ArrayList<Long>();
            for (CloudTimelineData data : dataList)
            {
                // A null element in dataList throws here.
                if (data.getStartTime() < 1000)
                    continue;

                data.setDirty(isShouldUpload);
                CloudTimelineData.insert(cr, data);

                long resId = data.getId();
                if (resId > 0)
                {
                	resultIdList.add(data.getId());
                }
                else
                {
                	resultIdList.add(-1L);
                }
            }
        }
        return resultIdList;
    }
    
    /**
     * batch save timeline item to database with timestamp
     * @param cr
     * @param dataList
     * @param isShouldUpload
     * @return
     */
    public static List<Long> saveTimelineDatasWithTimestamp( ContentResolver cr, List<CloudTimelineData> dataList, boolean isShouldUpload )
    {
        List<Long> resultIdList = null;
        if( cr != null && dataList != null )
        {
            resultIdList = new ArrayList<Long>();
            for( CloudTimelineData data : dataList )
            {
                if( data.getStartTime() < 1000 )
                    continue;

                data.setDirty( isShouldUpload );
                // The value is the current time in milliseconds, so rows inserted within the same
                // millisecond share it.
                data.setRequestId(String.valueOf(System.currentTimeMillis()));
                CloudTimelineData.insert( cr, data );

                long resId = data.getId();
                if( resId > 0 )
                {
                    resultIdList.add( data.getId() );
                }
                else
                {
                    resultIdList.add(-1L);
                }
            }
        }

        return resultIdList;
    }
	
	/**
	 * select all dirty items from database
	 * @param cr
	 * @return null if failed, empty List<item> if empty.
	 */
    public static List<CloudTimelineData> queryDirtyTimelineData(ContentResolver cr)
    {
        List<CloudTimelineData> result = null;
        Logger.d("TimelineDataOprationInterface", "timeline_table selectDirtyTimelineData");
        if (cr != null)
        {
        	final String where = "(dirty=? AND request_id IS NULL AND start_time>1000)";
        	final String[] selectionArgs = {
        			String.valueOf(1),
        			};
        	final String sortOrder = null;
            result = CloudTimelineData.queryList( cr, where, selectionArgs, sortOrder);
        }
        return result;
    }
    
    /**
     * select top n items which is bind with request id but not uploaded
     * @param cr
     * @param num 
     * @return null if failed, empty List<item> if empty.
     */
    public static List<CloudTimelineData> queryDirtyTimelineDataWithRequestId(ContentResolver cr, int num)
    {
        List<CloudTimelineData> result = null;
        Logger.d("TimelineDataOprationInterface", "timeline_table selectDirtyTimelineDataWithBindRequestId");
        if (cr != null && num > 0)
        {
            String where = "(dirty=? AND request_id IS NOT NULL AND start_time>1000)";
            String[] selectionArgs = {
                String.valueOf(1),
            };
            // LIMIT is appended to the sort order, so this relies on the provider passing
            // sortOrder into the SQL ORDER BY clause unchanged. With num 50, the 50 newest rows by
            // start_time are returned.
            final String sortOrder = "start_time DESC LIMIT " + num;
            result = CloudTimelineData.queryList( cr, where, selectionArgs, sortOrder);
        }
        return result;
    }
	
	/**
	 * mark item status as un-dirty
	 * @param cr
	 * @param dataList
	 * @return row count
	 */
    public static long markTimelineDataNotDirty(ContentResolver cr, List<CloudTimelineData> dataList)
    {
        long result = 0;
        if (cr != null && dataList != null && !dataList.isEmpty())
        {
            final String WHERE = "start_time=?";
            String where = "";
            String[] selectionArgs = new String[dataList.size()];
            // One clause per item, joined with OR. Two items give "(start_time=?) OR
            // (start_time=?)" with args [t0, t1].
            for (int i = 0; i < dataList.size(); i++)
            {
                where += ("(" + WHERE + ")");
                if (i != dataList.size() - 1)
                {
                    where += " OR ";
                }
                selectionArgs[i] = String.valueOf(dataList.get(i).getStartTime());
            }

            ContentValues values = new ContentValues();
            values.put("dirty", false);

            result = CloudTimelineData.updateWhere(cr, values, where, selectionArgs);
            Logger.d("TimelineDataOprationInterface", "timeline_table bulkUpdateTimelineDataToNotDirty res:" + result);
        }
        return result;
    }
    
    /**
     * mark uploading items status as upload request id
     * @param cr
     * @param dataList
     * @return row count
     */
    public static long bindTimelineDataRequestId(ContentResolver cr, List<CloudTimelineData> dataList)
    {
        long result = 0;
        if (cr != null && dataList != null && !dataList.isEmpty())
        {
            final String where_start_time = "start_time=?";
            String where = "";
            String[] selectionArgs = new String[dataList.size()];
            for (int i = 0; i < dataList.size(); i++)
            {
                where += ("(" + where_start_time + ")");
                if (i != dataList.size() - 1)
                {
                    where += " OR ";
                }
                selectionArgs[i] = String.valueOf(dataList.get(i).getStartTime());
            }

            ContentValues values = new ContentValues();
            values.put("request_id", CloudRequest.requestId);

            result = CloudTimelineData.updateWhere(cr, values, where, selectionArgs);
            Logger.d("TimelineDataOprationInterface", "timeline_table bulkUpdateTimelineDataBindRequestId res:" + result);
        }
        return result;
    }

	public static long unbindTimelineDataRequestId(ContentResolver cr, List<CloudTimelineData> dataList) {
		long result = 0;
		if (cr != null && dataList != null && !dataList.isEmpty())
		{
			final String where_start_time = "start_time=?";
			String where = "";
			String[] selectionArgs = new String[dataList.size()];
			for (int i = 0; i < dataList.size(); i++)
			{
				where += ("(" + where_start_time + ")");
				if (i != dataList.size() - 1)
				{
					where += " OR ";
				}
				selectionArgs[i] = String.valueOf(dataList.get(i).getStartTime());
			}

			ContentValues values = new ContentValues();
			values.putNull("request_id");

			result = CloudTimelineData.updateWhere(cr, values, where, selectionArgs);
			Logger.d("TimelineDataOprationInterface", "timeline_table bulkUpdateTimelineDataBindRequestId res:" + result);
		}
		return result;
	}
    
	/**
	 * select all un-dirty items by dead line
	 * @param cr
	 * @param begin
	 * @param end
	 * @return null if failed, empty List<item> if empty.
	 */
    public static List<CloudTimelineData> queryUndirtyTimelineData(ContentResolver cr, long begin, long end)
    {
        List<CloudTimelineData> result = null;
        Logger.d("TimelineDataOprationInterface", "timeline_table selectUndirtyTimelineDatas");
        if (cr != null)
        {
			// The range is half-open: begin is included and end is excluded, unlike
			// queryByStateAndTime.
			final String where = "(dirty=?1 AND start_time>=?2 AND start_time<?3)";
        	final String[] selectionArgs = {
        			String.valueOf(0), 
        			String.valueOf(begin), String.valueOf(end)
        			};
        	final String sortOrder = null;
            result = CloudTimelineData.queryList(cr, where, selectionArgs, sortOrder);
        }
        return result;
    }
    
    /**
     * update/modify item by id
     * @param cr
     * @param value
     * @return return id, 0 without a resolver, -1 if the update failed
     */
    public static long updateTimelineData(ContentResolver cr, CloudTimelineData value)
    {
    	long id = 0L;
    	if (cr == null) {
			return id;
		}
        
    	id = CloudTimelineData.update(cr, value);

        Logger.d("TimelineDataOprationInterface", "timeline_table updateTimelineData, res:" + id);

        return id;
    }

    /**
     * delete all items between duration
     * @param cr ContentResolver
     * @param from uploaded time
     * @param to uploaded time
     * @return if delete data success
     */
    public static boolean deleteTimelineDatas(ContentResolver cr, long from, long to)
    {
    	boolean flag = false;
    	Logger.i("TimelineDataOprationInterface", "timeline_table[DELETE] deleteTimelineDatas [" + from + " => " + to + "]");
    	if (cr == null) {
			return flag;
		}
    	CloudTimelineData.deleteWhere(cr,
    			"(start_time>=?1 AND start_time<?2)",
    			new String[] { String.valueOf(from), String.valueOf(to) });
    	flag = true;
    	
    	return flag;
    }
    
    /**
     * Same range and result as deleteTimelineDatas, but rows whose state is "EmotionalPulse" are
     * kept.
     */
    public static boolean deleteNoSportStateDatas (ContentResolver cr, long from, long to)
    {
    	boolean flag = false;
    	Logger.i("TimelineDataOprationInterface", "timeline_table[DELETE] deleteNoSportStateDatas [" + from + " => " + to + "]");
    	if (cr == null) {
			return flag;
		}
    	CloudTimelineData.deleteWhere(cr,
    			"(start_time>=?1 AND start_time<?2 AND state!=?3)",
    			new String[] { String.valueOf(from), String.valueOf(to) ,"EmotionalPulse"});
    	flag = true;
    	
    	return flag;
    }

    /**
     * Query item by id
     * @param resolver the ContentResolver
     * @param id CloudTimelineData's id
     * @return  the instance of CloudTimelineData
     */
    public static CloudTimelineData queryTimelineDataById( ContentResolver resolver, long id )
    {
        return CloudTimelineData.queryById( resolver, id );
    }
}
