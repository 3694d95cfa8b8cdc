/*
 * Queues defect photos stored under defectivePhotos in the app's files directory and uploads them
 * one at a time as multipart POSTs. The caller first gets a file from createImageFile and fills
 * it, then calls addPhoto. addPhoto queues the path recorded by createImageFile and starts the
 * upload thread. The thread polls the shared queue once a second. The inRequest flag is set before
 * a request is queued and cleared by either Volley callback, which keeps one upload in flight. A
 * successful upload deletes the file and its queue entry; a failed one leaves both for another
 * try.
 */
package ru.calrania.delfinmobile.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;

public class DefectivePhotosSender {
    public static class PhotoData {
        public String path;

        public String name;
    }

    private final Context context;
    /**
     * Synchronized because the upload thread and the callers both touch it. The upload loop always
     * takes the head of the list as the next photo.
     */
    List listPhotos = Collections.synchronizedList(new ArrayList(10));

    private byte[] bytesToSend;
    private String mCurrentPhotoPath, mCurrentPhotoName;

    /**
     * Files still in the folder are queued at construction, but they are uploaded only once
     * addPhoto has started the thread.
     */
    public DefectivePhotosSender(Context context) {
        this.context = context;

        File storageDirectory = context.getFilesDir();
        File tmp = new File(storageDirectory, "defectivePhotos");
        if (!tmp.exists()) tmp.mkdir();
        File[] files = tmp.listFiles();
        for (int i = 0; i < files.length; i++) {
            PhotoData pr = new PhotoData();
            pr.path = files[i].getAbsolutePath();
            pr.name = files[i].getName();
            listPhotos.add(pr);
        }
    }

    /**
     * Set once; later startSendThread calls see it and return, so each instance runs at most one
     * upload loop.
     */
    Thread thread = null;
    boolean inRequest = false;

    public List<PhotoData> getList() {
        return listPhotos;
    }

    /**
     * Uses the path and name saved by the latest createImageFile call, so that call must come
     * first.
     */
    public void addPhoto() {
        PhotoData pr = new PhotoData();
        pr.path = mCurrentPhotoPath;
        pr.name = mCurrentPhotoName;
        listPhotos.add(pr);

        startSendThread();
    }

    private void startSendThread() {
        if (thread != null) return;
        thread = new Thread(new Runnable() {
            public void run() {
                // The loop never ends: it wakes every second and skips the pass while a request is
                // pending.
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (inRequest) continue;

                    if (listPhotos.size() > 0) {
                        PhotoData pd = (PhotoData) listPhotos.get(0);
                        File file = new File(pd.path);

                        // bytesToSend is shared with getBody, which Volley calls later. It is not
                        // replaced while a request is pending, because such a pass continues
                        // before reaching this point.
                        bytesToSend = new byte[(int) file.length()];

                        // A missing file is dropped from the queue; other read errors leave the
                        // entry at the head for the next pass.
                        try (FileInputStream inputStream = new FileInputStream(file)) {
                            inputStream.read(bytesToSend);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // The photo is gone: there is nothing to send.
                            listPhotos.remove(pd);
                            continue;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Not sent and kept: the next pass tries it again.
                            continue;
                        }

                        // The boundary is unique per request, taken from the current time, and is
                        // repeated in the content type and in the body.
                        String boundary = "apiclient-" + System.currentTimeMillis();
                        String mimeType = "multipart/form-data;boundary=" + boundary;

                        // The server path ends with the file's own name, which carries the task,
                        // mode, document and row ids.
                        String link = Network.getRESTLink("upload_defective/" + file.getName());
                        BaseVolleyRequest bvr = new BaseVolleyRequest(
                                Request.Method.POST, link,
                                new Response.Listener<NetworkResponse>() {
                                    @Override
                                    public void onResponse(NetworkResponse response) {
                                        // Only a response removes the entry and deletes the photo.
                                        // The error listener leaves both, so the same photo is
                                        // tried again on a later pass.
                                        file.delete();
                                        listPhotos.remove(pd);
                                        inRequest = false;
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        inRequest = false;
                                    }
                                }) {

                            @Override
                            public String getBodyContentType() {
                                return mimeType;
                            }

                            @Override
                            public byte[] getBody() throws AuthFailureError {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream(bos);

                                try {
                                    // The body is a single form part: an opening boundary, the
                                    // part header, a blank line, the file bytes, then the closing
                                    // boundary marked by a trailing "--".
                                    dos.writeBytes("--" + boundary + "\r\n");

                                    dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"ic_action_file_attachment_light.png\"" + "\r\n");
                                    dos.writeBytes("\r\n");

                                    ByteArrayInputStream bis = new ByteArrayInputStream(bytesToSend);
                                    int bytesAvailable = bis.available();
                                    // Bytes are copied in chunks of at most 1 MiB, so a 2.5 MiB
                                    // photo is copied in three chunks before a zero-length read
                                    // ends the loop.
                                    int maxBufferSize = 1024 * 1024;
                                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                    byte[] buffer = new byte[bufferSize];

                                    int bytesRead = bis.read(buffer, 0, bufferSize);
                                    while (bytesRead > 0) {
                                        dos.write(buffer, 0, bufferSize);
                                        bytesAvailable = bis.available();
                                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                        bytesRead = bis.read(buffer, 0, bufferSize);
                                    }
                                    dos.writeBytes("\r\n");
                                    dos.writeBytes("--" + boundary + "--" + "\r\n");

                                    return bos.toByteArray();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // If writing fails, the raw photo bytes are sent without the
                                    // multipart framing.
                                    return bytesToSend;
                                }
                            }
                        };
                        // Set before the request is queued, so the next pass cannot start a second
                        // upload.
                        inRequest = true;
                        Network.requestQueue.add(bvr);
                    }
                }
            }});
        thread.start();
    }

    public File createImageFile() {
        // The name joins the selected task, mode, document and row ids with a yyyyMMdd_HHmmss
        // timestamp, e.g. 3_1_42_7_<timestamp>.jpg. The stored name omits the .jpg suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName =
                Vars.selectedIdTask + "_" + Vars.selectedModeIdTask + "_"+
                        Vars.selectedDocID + "_" + Vars.selectedDocRowID + "_"+
                        timeStamp;
        File storageDirectory = context.getFilesDir();
        File tmp = new File(storageDirectory, "defectivePhotos");
        if (!tmp.exists()) tmp.mkdir();
        File image = new File(tmp, imageFileName + ".jpg");

        mCurrentPhotoPath = image.getAbsolutePath();
        mCurrentPhotoName = imageFileName;

        return image;
    }
}
