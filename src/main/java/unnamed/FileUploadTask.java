/*
 * Uploads a message's file as a multipart POST, and for photos and videos also its thumbnail, then
 * either records the returned names and sends the chat message or deletes the local message.
 * doInBackground runs both requests and reduces the replies to a string array. In that array,
 * index 0 is the result code, index 1 is the file name or error text, and index 2 is the thumbnail
 * name when there is one. onPostExecute reads the array, which AsyncTask delivers on the main
 * thread. Upload progress and errors go to the StatusListener registered under requestId, not
 * through onProgressUpdate.
 */
package unnamed;

import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploadTask extends AsyncTask<Message, Integer, String[]> {

    public MilatroClient client;
    public int requestId;
    public Message message;
    public DefaultHttpClient httpClient;
    public HttpPost httpPost;
    /**
     * Byte length of the main multipart body. It is set before execute so the progress callback
     * can turn bytes written into a percentage.
     */
    public long totalLength = 0;

    public FileUploadTask(MilatroClient milatroClient, int requestId, Message message) {
        client = milatroClient;
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String[] result) {
        // An empty array comes back when the main reply was missing or could not be read as JSON.
        // That case, like a nonzero code, deletes the local message.
        if (result != null && result.length > 0) {
            int r = Integer.parseInt(result[0]);
            if (r == 0) {
                message.setFileUrl(result[1]);
                if (result.length > 2) {
                    message.setThumbnailUrl(result[2]);
                }
                UserRegistry registry = UserRegistry.getInstance(client.context);
                // Stores the local file path and the uploaded URLs on the message's row, found by
                // local id and client id, so the stored row matches what is sent next.
                registry.database.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE local_id = ? AND user_id = ?",
                        new String[]{message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getLocalId(), message.getClientId()});
                // Sending happens only after a successful upload, so the outgoing chat message
                // already carries the file URL.
                ClientRequests.sendChatMessage(client, requestId, message);
            } else {
                deleteLocal();
            }
        } else {
            deleteLocal();
        }
    }

    @Override
    protected String[] doInBackground(Message... strings) {

        // Looked up once for the whole task. It may be null, and every use checks for that.
        StatusListener statusListener = MilatroGlobals.statusListeners.get(requestId);

        String result = null, resThumb = null;

        try {
            httpClient = new DefaultHttpClient();
            ApiConfig apiConfig = ApiConfig.getInstance();
            httpPost = new HttpPost(apiConfig.baseUrl + "/v1/file/upload?uploadType=multipart");
            httpPost.addHeader("X-MILATRO-AUTH", client.token);
            MultipartEntity multipartEntity = new ProgressMultipartEntity(new UploadProgressListener() {
                @Override
                public void progress(long digWritten) {
                    if (statusListener != null) {
                        // Multiplying before dividing keeps integer math from truncating: 500
                        // bytes written of 2000 gives 500*100/2000 = 25.
                        statusListener.onProgress((int) (digWritten * 100 / totalLength));
                    }
                }
            });
            File file = new File(message.getFilePath());
            multipartEntity.addPart("file", new FileBody(file));
            httpPost.setEntity(multipartEntity);
            // Read after the file part is added, so the length covers the file, and before
            // execute, which is when progress callbacks fire.
            totalLength = multipartEntity.getContentLength();

            HttpResponse response = httpClient.execute(httpPost);

            HttpEntity httpEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            result = EntityUtils.toString(httpEntity);
            // On a non-200 status the body is parsed as JSON and its message replaced with the
            // status code. A body that is not JSON throws here, which skips the thumbnail upload
            // and later leaves an empty result.
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject jsonObject = new JSONObject(result);
                jsonObject.put("message", "Error occurred! Http Status Code: " + statusCode);
                result = jsonObject.toString();
            }

            Message.Type type = message.getType();
            // The thumbnail is sent even when the main upload returned an error code. It reuses
            // the same post and auth header by swapping only the entity, and it reports no
            // progress.
            if (type == Message.Type.VIDEO || type == Message.Type.PHOTO) {
                file = new File(message.getThumbnail());
                MultipartEntity multipartEntity1 = new MultipartEntity();
                multipartEntity1.addPart("file", new FileBody(file));
                httpPost.setEntity(multipartEntity1);
                response = httpClient.execute(httpPost);
                httpEntity = response.getEntity();
                statusCode = response.getStatusLine().getStatusCode();
                resThumb = EntityUtils.toString(httpEntity);
                if (statusCode != HttpStatus.SC_OK) {
                    JSONObject jsonObject = new JSONObject(resThumb);
                    jsonObject.put("message", "Error occurred! Http Status Code: " + statusCode);
                    resThumb = jsonObject.toString();
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            // A main upload that got no reply is reported; a lost thumbnail only leaves out its name.
            if (result == null && statusListener != null) {
                statusListener.onError(new MilatroError(-1, e.getMessage()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<String> results = new ArrayList<>();

        // A reply of {"r":0,"filename":"a.jpg"} becomes ["0","a.jpg"]. A nonzero r becomes [r,
        // message] and is also reported to the status listener.
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int r = jsonObject.getInt("r");
                results.add(String.valueOf(r));
                if (r == 0) {
                    results.add(jsonObject.getString("filename"));
                } else {
                    results.add(jsonObject.getString("message"));
                    if (statusListener != null) {
                        MilatroError error = new MilatroError(r, jsonObject.optString("message"));
                        statusListener.onError(error);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A thumbnail name is appended only when its own r is 0. A failed thumbnail just leaves
        // the array at two entries.
        if (resThumb != null) {
            try {
                JSONObject jsonObject = new JSONObject(resThumb);
                int r = jsonObject.getInt("r");
                if (r == 0) {
                    results.add(jsonObject.getString("filename"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return results.toArray(new String[0]);
    }

    /**
     * Removes this message's row for its conversation and the signed-in user, then reports a
     * DELETE change to the change listener.
     */
    public final void deleteLocal() {
        UserRegistry registry = UserRegistry.getInstance(client.context);
        String conversationId = message.getConversationId();
        String userId = client.getUserId();
        String[] localIds = new String[]{message.getLocalId()};
        String query = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND local_id IN (";
        // one placeholder per local id
        for (int i = 0; i < localIds.length; i++) {
            query = StringConcat.concat(query, "?,");
        }
        // Cuts the trailing comma and closes the list, so one local id gives "IN (?)".
        query = StringConcat.concat(query.substring(0, query.length() - 1), ")");
        List<String> args = new ArrayList<>();
        args.add(conversationId);
        args.add(userId);
        // Argument order matches the placeholders: conversation id, user id, then the local ids.
        Collections.addAll(args, localIds);
        registry.database.execSQL(query, args.toArray(new String[args.size()]));
        ChangeEventListener changeEventListener = client.changeEventListener;
        if (changeEventListener != null) {
            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, message));
        }
    }
}
