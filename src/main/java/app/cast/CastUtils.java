/*
 * Turns a picked media Uri into a castable item and supports the screens that cast it.
 * createCastObject resolves the Uri to a file path and media id through MediaStore queries.
 * buildNameAndId then renames the path's file to the id. The result is an image, video or audio
 * item whose URL is the endpoint plus a type folder and the encoded path. The reward-ad methods
 * share one flag in MyApp.adRewarded, so once a reward is granted, later calls skip the ad.
 * isFastClick and the reportEvent overloads are small helpers for click debouncing and event
 * logging.
 */
package app.cast;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.util.Pair;

import com.blankj.utilcode.util.LogUtils;

import com.android.cast.dlna.core.ICast;
import com.android.cast.dlna.core.Utils;
import com.draveto.module.smartapp.app.QXActivity;
import com.draveto.module.smartapp.app.QXFragment;
import com.draveto.module.smartapp.base.BaseActivity;
import com.bratebex.castscreen.MyApp;

import java.util.HashMap;
import java.util.Map;

public class CastUtils {
    /**
     * Minimum gap in milliseconds between accepted clicks. lastClickTime is shared by every caller
     * of isFastClick.
     */
    public static double minClickInterval = 500;
    public static long lastClickTime;
    /**
     * Writes the shared reward flag through adRewarded; with firstTime false it only reads it.
     */
    public static boolean updateAdRewarded(boolean firstTime, boolean flag){
        return adRewarded(firstTime, flag);
    }

    /**
     * With firstTime true, stores flag in MyApp.adRewarded and returns it. Otherwise flag is
     * ignored and the stored value is returned.
     */
    public static boolean adRewarded(boolean firstTime, boolean flag) {
        if(firstTime){
            MyApp.adRewarded = flag;
        }else{
            flag = MyApp.adRewarded;
        }
        return flag;
    }

    /**
     * Reads the data path and artist columns of the first matching row; both stay empty strings
     * when no row matches or the query fails before reading.
     */
    public static Pair<String,String> queryDataAndArtist(Context context, Uri uri, String selection, String[] selectionArgs){

        Cursor cursor = null;
        String data = "";
        String artist = "";
        final String[] mediaColumns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Audio.AudioColumns.ARTIST};
        try {
            cursor = context.getContentResolver().query(uri, mediaColumns, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
               int indexData = cursor.getColumnIndexOrThrow(mediaColumns[0]);
                 data = cursor.getString(indexData);
                 int indexArtist = cursor.getColumnIndex(mediaColumns[1]);
                 artist = cursor.getString(indexArtist);
            }
        } catch (Exception e) {
            // Swallowed: what was read so far is returned.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new Pair<>(data,artist);
    }
    /**
     * Same single-column read as above, but the result is null, not an empty string, when nothing
     * matches or the query fails.
     */
    public static String queryData(Context context, Uri uri, String selection, String[] selectionArgs){

        Cursor cursor = null;
        String data = null;
        final String[] mediaColumns = new String[]{MediaStore.Images.Media.DATA};
        try {
            cursor = context.getContentResolver().query(uri, mediaColumns, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
               int index = cursor.getColumnIndexOrThrow(mediaColumns[0]);
                 data = cursor.getString(index);
            }
        } catch (Exception e) {
            // Swallowed: what was read so far is returned.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }


    /**
     * Looks up the MediaStore _id for an exact file path in the table chosen by mediaType (1
     * image, 2 video, 3 audio) and returns -1 when no row matches.
     */
    public static int queryMediaId(Context context, String path, int mediaType) {
        // 定义媒体库的 Uri，根据不同类型的媒体选择不同的 Uri
        Uri mediaUri = null;
        String selection = null;
        String[] selectionArgs;
        String[] projection = {};

        if (mediaType == 1) {

            // 查询图片
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{MediaStore.Images.Media._ID};
            selection = MediaStore.Images.Media.DATA + "=? ";
            selectionArgs = new String[]{path};
        } else if (mediaType == 2) {
            // 查询视频
            mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{MediaStore.Video.Media._ID};
            selection = MediaStore.Video.Media.DATA + "=? ";
            selectionArgs = new String[]{path};
        } else if (mediaType == 3) {
            // 查询音频
            mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{MediaStore.Audio.Media._ID};
            selection = MediaStore.Audio.Media.DATA + "=? ";
            selectionArgs = new String[]{path};
        } else {
            selectionArgs = new String[]{path};
        }

        // 执行查询操作
        Cursor cursor = context.getContentResolver().query(mediaUri, projection, selection, selectionArgs, null);
        int id = -1;
        if (cursor != null && cursor.moveToFirst()) {
            // 如果查询到了数据
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            id = cursor.getInt(idIndex);

        }
        if (cursor != null) {
            cursor.close();
        }

        return id;

    }
    /**
     * Returns true when called within minClickInterval of the last accepted click. If the last
     * accepted click was at 1000 ms, a call at 1300 returns true and leaves the time unchanged,
     * while a call at 1600 is accepted, stores 1600 and returns false. Math.abs also treats a
     * clock moved back by less than the interval as a fast click.
     */
    public static boolean isFastClick() {
        boolean flag = true;

        long currentClickTime =System.currentTimeMillis();

        if (Math.abs(currentClickTime - lastClickTime) >= minClickInterval) {
            lastClickTime = currentClickTime;
            flag = false;
        }
        return flag;
    }

    /**
     * Sends the state under the key "state"; a null activity sends nothing.
     */
    public static void reportEvent(final QXActivity activity, final String eventCode, String state){
        if(activity == null){
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        activity.reportEvent(eventCode, params);

    }

    /**
     * Same payload as the activity overload, passed to the fragment's logEvent.
     */
    public static void reportEvent(QXFragment fragment, String eventCode, String state) {
        Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        fragment.logEvent(eventCode, params);
    }
    /**
     * The id is built by string concatenation from an empty start, so a failed id lookup leaves
     * "-1" in it. A Uri that matches none of the branches leaves both path and id empty.
     */
    public static Pair<ICast,String> createCastObject(Context context, int type, Uri data, String endpoint){
        String path = "", id = "";
        String name = "";
        String artist = "";
        ICast cast = null;
          if (DocumentsContract.isDocumentUri(context, data)) {
                // 如果是 document 类型的 Uri，则通过 document id 处理
                if (Utils.isExternalStorageDocument(data)) {
                    String docId = DocumentsContract.getDocumentId(data);
                    // An external-storage document id such as "primary:Music/a.mp3" splits into
                    // the volume and the path under it; other volumes leave path and id empty.
                    String[] split = docId.split(":");

                    String volume = split[0];

                    if ("primary".equalsIgnoreCase(volume)) {

                        path = Environment.getExternalStorageDirectory() + "/" + split[1];

                        id +=queryMediaId(context, path, type);

                    }
                } else if (Utils.isDownloadsDocument(data)) {
                    String docId = DocumentsContract.getDocumentId(data);
                    // Newer pickers name the file by its path ("raw:/storage/...") or by its
                    // media id ("msf:42") instead of a download number.
                    if (docId.startsWith("raw:")) {
                        path = docId.substring(4);
                        id +=queryMediaId(context, path, type);
                    } else if (docId.startsWith("msf:")) {
                        id +=docId.substring(4);
                        path = queryData(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{id});
                    } else {
                        // Any other downloads id is parsed as a number, so a non-numeric id throws
                        // NumberFormatException out of this method.
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        path = queryData(context, contentUri, null, null);

                        id +=docId;
                    }
                } else if (Utils.isMediaDocument(data)) {
                    String docId = DocumentsContract.getDocumentId(data);
                    // A media document id such as "audio:42" gives 42 both as the id and as the
                    // _id query argument.
                    String[] split = docId.split(":");

                    Uri contentUri = null;
                    if (type == 1) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if (type == 2) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if (type == 3) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    final String selection = "_id=?";
                    id +=split[1];
                    final String[] selectionArgs = new String[]{split[1]};
                    // Only audio also reads the artist column.
                    if (type ==3) {
                        Pair<String, String> pair = queryDataAndArtist(context, contentUri, selection, selectionArgs);
                        path = pair.first;
                        artist = pair.second;
                    }else{
                        path = queryData(context, contentUri, selection, selectionArgs);
                    }



                }
            }  else if ("content".equalsIgnoreCase(data.getScheme())) {
                // 如果是 content 类型的 Uri，直接查询数据

                path = queryData(context, data, null, null);

                // The id comes from looking up the path just read from the content Uri.
                id +=queryMediaId(context, path, type);


            }
            else if("file".equalsIgnoreCase(data.getScheme())){
                  // A file Uri already carries the path, so only the id needs a lookup.
                  path = data.getPath();

                  id +=queryMediaId(context, path, type);


          }
        // Example: path /storage/emulated/0/Music/song.mp3 with id 42 becomes
        // /storage/emulated/0/Music/42.mp3 and name song.mp3. An audio item's URL is then endpoint
        // + "/audio/storage/emulated/0/Music/42.mp3".
        Pair<String, String> pair = buildNameAndId(path, id);
        // The path goes into the URL encoded, so that a folder such as "Family Trip" is found.
        path = Uri.encode(pair.first, "/");
        name = pair.second;
        // A type other than 1, 2 or 3 returns a null cast along with the name.
        if(type == 1){
            cast =  ImageItem.create(endpoint+"/image" + path, id, name);
        }else if(type == 2){
            cast =   VideoItem.create(endpoint+"/video" + path, id, name);
        }else if(type == 3){
            cast =   CastAudio.create(endpoint+"/audio" + path, id, name);
            ((CastAudio) cast).setArtist(artist);
        }
        return new Pair<>(cast,name);
    }
    /**
     * Keeps the folder part of path, replaces the file's base name with mediaId and keeps its
     * extension; the original file name is returned second. A null or empty path comes back
     * unchanged with an empty name.
     */
    public static Pair<String,String> buildNameAndId(String path, String mediaId){
        String name = "";
        if(path!=null && path.length()>0){
            int indexStart = path.lastIndexOf("/");
               indexStart +=1;
            name = path.substring(indexStart);
             // lastIndexOf finds the final dot, so "a.tar.gz" keeps only ".gz".
             int i = name.lastIndexOf(".");
             // a file name without an extension keeps no suffix
             String dot = i >= 0 ? name.substring(i) : "";
            path = path.substring(0, indexStart);
            path += mediaId  + dot;
            Log.d("touping","relpaceName2Id:" + path);
        }
        return new Pair<>(path,name);
    }
    /**
     * Uses a fixed reward code for the casting screen.
     */
    public static void showRewardAd(final QXActivity activity, final RewardAdCallback<String> callback) {
        showRewardAd(activity, "ad_reward_castscreen", callback);
    }

    /**
     * A fragment's reward ad is shown by its host activity.
     */
    public static void showRewardAd(QXFragment fragment, String rewardCode, RewardAdCallback<String> callback) {
        showRewardAd((QXActivity) fragment.requireActivity(), rewardCode, callback);
    }

    /**
     * With no stored reward, onNotice fires before the ad is requested, and onResult only after
     * the ad reports a reward. That reward also stores the flag, so later calls go straight to
     * onResult. If the ad never rewards, this code never calls onResult.
     */
    public static void showRewardAd(final QXActivity activity, final String rewardCode, final RewardAdCallback<String> callback) {

        if(!adRewarded(false,false)){
            if(callback != null){
                callback.onNotice("展示了激励广告");
            }
            LogUtils.i("mainactivity",rewardCode + "激励时间超过间隔 或 没有激励成功， 则需要观看激励广告；"+ "requestVipPermission");
           activity.showRewardAd( rewardCode,new BaseActivity.RewardListener() {
                @Override
                public void onRewarded() {
                    LogUtils.i("mainactivity",rewardCode + ",激励完成");
                    updateAdRewarded(true, true);
                    if(callback != null){
                        callback.onResult("");
                    }

                }
            });

        }else {
            LogUtils.i("mainactivity",rewardCode + ",已激励成功，无需激励");
            if(callback != null){
                callback.onResult("");
            }

        }
    }
}
