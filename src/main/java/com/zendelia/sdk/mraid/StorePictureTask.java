package com.zendelia.sdk.mraid;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an image in the background, writes it to the device gallery and
 * reports the outcome via {@link StorePictureTask.Callback Callback}.
 */
public class StorePictureTask extends AsyncTask<URL, Void, StorePictureTaskOutcome> {

    /**
     * With AsyncTask, onPostExecute runs on the main thread, so the callback is invoked there.
     */
    private final Callback callback;
	private final Context context;

	public StorePictureTask(Context context, StorePictureTask.Callback callback) {
		this.context = context;
		this.callback = callback;
	}

    /**
     * The actual method that is called to be executed during the background computation of the AsyncTask instance.
     * @param params The arguments handed to the class when its being instantiated.
     * @return The result information on the task.
     */
    @Override
    protected StorePictureTaskOutcome doInBackground(URL... params) {

        // Validate given parameters
        if (params.length != 1 || params[0] == null) {
            // Exactly one non-null URL is accepted.
            return StorePictureTaskOutcome.ERROR_INVALID_ARGUMENT;
        }

        // Generate a filename for copying the image to
        String tempfileName = context.getApplicationContext().getFilesDir().getAbsolutePath().concat("/")
                .concat("yocsdk_mraid_tmpfile_")
                .concat("" + ((int) (Math.random() * 1000)));

        URL url = params[0];

        // Download image
        try {
            int count;
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = null;
            try {
                // The temporary file lives in the app's files directory and ends in a random number
                // from 0 to 999, so two tasks may pick the same name.
                output = new FileOutputStream(tempfileName);
                // Copies in chunks of up to 1024 bytes. Only count bytes are written, since the last
                // read is usually shorter.
                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            } finally {
                if (output != null)
                    output.close();
                input.close();
            }
        }
        catch (IOException downloadErr) {
            new File(tempfileName).delete();
            return StorePictureTaskOutcome.ERROR_CONNECTION;
        }

        // Check if the app is allowed to access an SD card that is currently present (mounted)
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            new File(tempfileName).delete();
            return StorePictureTaskOutcome.ERROR_NO_SD_CARD;
        }

        // Handle potential errors while inserting the downloaded image into the gallery
        try {
            // The image is inserted with empty title and description. Each failure below deletes
            // the temporary file before returning; a gallery that stores nothing answers null.
            if (MediaStore.Images.Media.insertImage(context.getContentResolver(), tempfileName, "", "") == null) {
                new File(tempfileName).delete();
                return StorePictureTaskOutcome.ERROR_SAVING;
            }
        }
        catch (FileNotFoundException saveErr) {
            new File(tempfileName).delete();
            return StorePictureTaskOutcome.ERROR_SAVING;
        }
        catch (NullPointerException fileSystemErr) {
            new File(tempfileName).delete();
            return StorePictureTaskOutcome.ERROR_SAVING;
        }
        catch (OutOfMemoryError outOfMemory) {
            new File(tempfileName).delete();
            return StorePictureTaskOutcome.ERROR_IMAGE_TOO_BIG;
        }

        // the gallery holds its own copy now
        new File(tempfileName).delete();
        return StorePictureTaskOutcome.SUCCESS;
    }

    /**
     * The actual onPostExecuted() method that is called after the execution of the AsyncTask instance.
     * @param storeOutcome The result information on the task.
     */
    @Override
    protected void onPostExecute(StorePictureTaskOutcome storeOutcome) {
        super.onPostExecute(storeOutcome);
        // The callback from the constructor receives every outcome, including argument and
        // connection errors.
        callback.onTaskFinished(storeOutcome);
    }

    /**
     * Receives the outcome of the task once it has finished.
     * @see #onPostExecute(StorePictureTaskOutcome)
     */
    public static interface Callback {
        /**
         * This method is called when the AsyncTask is finished and hands back the result.
         * @param outcome the AsyncTask's result
         */
        void onTaskFinished(StorePictureTaskOutcome outcome);
    }
}
