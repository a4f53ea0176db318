/*
 * Sends one multipart/form-data POST on a background thread, built from key/value fields and files
 * the caller adds before start(). The body is never built in memory: the inner producer writes it
 * straight to the connection when the Apache HTTP client sends the entity, first all text fields,
 * then each file in 1024-byte chunks, then the closing boundary. While files stream, size and
 * totalSize track progress for the listener, and the producer can be paused on its own monitor,
 * woken with notifyAll or stopped through its running flag. run() reports the result to the
 * listener and then releases the semaphore that waitFinish() and stopSync() block on.
 */
package com.talmefen.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 上传文件到服务器
 */
public class HttpFormDataUploadUtil implements Runnable {

    /**
     * Every callback runs on the upload thread, not the caller's; onPause and onResume fire from
     * inside the producer's wait loop.
     */
    static public interface UploadListener {
        public void onCompleted(String res);

        public void onError(Exception e);

        void onPercentChanged(int percent, long totalSize, long updateSize);

        public void onPause();

        public void onResume();
    }

    /**
     * type is 1 for key/value data and 2 for files, and 0 in the base class; the body writer works
     * from the two typed lists rather than from this tag.
     */
    static public class FormData {
        protected int type = 0;
    }

    static public class KeyValueFormData extends FormData {
        public KeyValueFormData(String k, String v) {
            key = k;
            value = v;
            type = 1;
        }

        String key = "";
        String value = "";
    }

    static public class FileFormData extends FormData {

        /**
         * filetype is written as the part's Content-Type header and filename as its filename
         * parameter; name is the form field name.
         */
        public FileFormData(String name, String filename, String type, File file) {
            this.name = name;
            this.filename = filename;
            this.filetype = type;
            this.file = file;
            this.type = 2;
        }

        String name = "";
        String filename = "";
        String filetype = "";
        File file;

    }

    /**
     * An inner class, so it reads the outer lists, counters and listener directly; one instance
     * lives as long as the uploader. running is volatile because stop() clears it from another
     * thread, while isPaused is checked inside this object's monitor.
     */
    class MyContentProducer implements ContentProducer {
        volatile boolean running = true;
        boolean isPaused = false;


        /**
         * Called by the HTTP client on the upload thread while it sends the request body.
         */
        public void writeTo(OutputStream out) throws IOException {
            try {
                BufferedOutputStream dout = new BufferedOutputStream(out);
                // Adds the sizes of the files that exist onto totalSize, which starts at 1.
                // Example: files of 300 and 700 bytes give 1001.
                for (FileFormData d : fileData) {
                    if (d.file.exists())
                        totalSize += d.file.length();
                }

                String NEWLINE = "\r\n";
                StringBuffer resSB = new StringBuffer();

                // The closing delimiter is the boundary with two extra dashes, sent once after
                // every part.
                String endBoundary = "--" + BOUNDARY + "--" + NEWLINE;
                //key,value
                for (KeyValueFormData d : kvData) {
                    String key = d.key;
                    String value = d.value;
                    // Each field becomes a delimiter line, a Content-Disposition line naming the
                    // field, an empty line and the value; key and value are written as given, with
                    // no escaping.
                    resSB.append("--").append(BOUNDARY).append(NEWLINE)
                            .append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(NEWLINE).
                            append(NEWLINE).append(value).append(NEWLINE);
                }

                String boundaryMessage = resSB.toString();

                // Every part opens with its boundary delimiter and ends with the CRLF that goes
                // before the next delimiter. The key/value parts come first, once.
                dout.write(boundaryMessage.getBytes("utf-8"));


                // file
                for (FileFormData d : fileData) {

                    // Missing or empty files are skipped, so they add no part to the body.
                    if (!d.file.exists() || d.file.length() == 0)
                        continue;

                    String name = d.name;
                    String filename = d.filename;
                    // Part headers for one file: delimiter, Content-Disposition with field and
                    // file name, Content-Type, then the blank line before the raw bytes.
                    String str = String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\";filename=\"%s\"\r\nContent-Type: %s\r\n\r\n", BOUNDARY, name, filename, d.filetype);

                    dout.write(str.getBytes("utf-8"));
                    dout.flush();

                    RandomAccessFile af = new RandomAccessFile(d.file, "r");
                    af.seek(0);
                    byte[] bufferOut = new byte[1024];
                    int bytes;
                    // Clearing running ends this read loop at the next chunk, and the stopped
                    // upload ends below with an IOException.
                    while (running && (bytes = af.read(bufferOut)) != -1) {
                        dout.write(bufferOut, 0, bytes);
                        dout.flush();
                        // size counts across all files, so the percentage covers the whole upload.
                        // Example: after 500 of 1001 bytes, pp is 500*100/1001 = 49.
                        size += bytes;
                        int pp = (int) (size * 100 / totalSize);
                        // Capped at 99 so that 100 is only reported by run() once the server has
                        // answered.
                        updatePercent(pp > 99 ? 99 : pp, totalSize, size);

                        // 暂停时在此等待 resume() 唤醒
                        synchronized (this) {
                            // A loop rather than an if, so a wakeup while isPaused is still true
                            // waits again. A pause takes effect only after the current chunk.
                            while (isPaused) {
                                try {
                                    if (uploadListener != null) uploadListener.onPause();
                                    this.wait();
                                    if (uploadListener != null) uploadListener.onResume();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                    af.close();
                    // Checked after the file is closed, so the file handle is released before the
                    // stop exception leaves.
                    if (!running)
                        throw new IOException("upload stopped");
                    // CRLF that ends the file's bytes before the next delimiter.
                    dout.write(NEWLINE.getBytes("utf-8"));
                }

                dout.write(endBoundary.getBytes("utf-8"));

                dout.flush();
                // Closing the buffered stream also closes the client's stream, which ends the
                // body.
                dout.close();

            } catch (Exception e) {
                // Write errors and a stop are rethrown: the request is aborted and run() reports them.
                throw e;
            }
            // Reached only when the whole body was written.
            running = false;

        }

    }

    /**
     * Parts are written in the order added, all fields before all files.
     */
    List<KeyValueFormData> kvData = new ArrayList<KeyValueFormData>();
    List<FileFormData> fileData = new ArrayList<FileFormData>();
    String upUrl = "";

    public HttpFormDataUploadUtil(String upUrl) {
        this.upUrl = upUrl;
        myContentProducer = new MyContentProducer();
    }
    /**
     * Starts with no permits, so waitFinish() blocks until run() releases one.
     */
    Semaphore sem = new Semaphore(0);


    public void addKeyValueFormDat(KeyValueFormData d) {
        kvData.add(d);
    }

    public void addFileFormData(FileFormData d) {
        fileData.add(d);
    }

    public void start() {
        // A fresh semaphore is made for each start, before the thread that releases it runs.
        sem = new Semaphore(0);
        new Thread(this).start();
    }

    /**
     * Clears running, then resumes so a paused upload wakes, sees the flag and ends; it returns
     * without waiting for the thread.
     */
    public void stop() {
        myContentProducer.running = false;
        this.resume();
    }

    public void waitFinish() {
        try {
            if (sem != null)
                sem.acquire();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Like stop(), but blocks the caller until run() has finished and the listener has been told.
     */
    public void stopSync() {
        myContentProducer.running = false;
        this.resume();
        this.waitFinish();
    }

    /**
     * Set without the monitor; the producer sees it after its next chunk.
     */
    public void pause() {
        myContentProducer.isPaused = true;
    }

    /**
     * Acts only when paused: clearing the flag and calling notifyAll inside the monitor lets the
     * waiting loop exit.
     */
    public void resume() {
        synchronized (myContentProducer) {
            if (myContentProducer.isPaused) {
                try {
                    myContentProducer.isPaused = false;
                    myContentProducer.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }

    }

    MyContentProducer myContentProducer;
    /**
     * Delimiter between parts; it must match the boundary in the Content-Type header and must not
     * appear in any field or file.
     */
    static final String BOUNDARY = "---------------------------V2ymHFg03ehbqgZCaKO6jy";
    static final int timeOut = 10000;

    @Override
    public void run() {
        // The semaphore is released after the listener callbacks, on success or failure.
        try {
            HttpPost httppost = new HttpPost(upUrl);

            // The boundary in this header is the same constant the producer writes between parts.
            httppost.addHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            httppost.addHeader("Charsert", "UTF-8");


            // EntityTemplate calls the producer's writeTo when the request body is sent and
            // reports no content length up front.
            HttpEntity entity = new EntityTemplate(myContentProducer);

            httppost.setEntity(entity);

            HttpClient httpclient = new DefaultHttpClient();

            // Blocks until the body is sent and the response arrives; the status code is not
            // checked, so any reply counts as completion.
            HttpResponse response = httpclient.execute(httppost);


            StringBuilder res = new StringBuilder();
            InputStream is = response.getEntity().getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // Reads the reply line by line in the platform charset, adding \n after each line.
            for (; ; ) {
                String l = br.readLine();
                if (l == null) break;
                res.append(l + "\n");

            }
            if (uploadListener != null) {
                // The final 100% is sent here, only after the server's reply has been read.
                uploadListener.onPercentChanged(100, totalSize, totalSize);
                uploadListener.onCompleted(res.toString());
            }
        } catch (Exception e) {
            // A stop from stop() or stopSync() also ends here, as the upload stopped IOException
            // thrown by writeTo.
            if (uploadListener != null) uploadListener.onError(e);
        }
        sem.release();
        System.out.println("Thread stop");

    }

    UploadListener uploadListener;


    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * Bytes of file content sent so far, summed over all files; only writeTo adds to it.
     */
    long size = 0;
    long totalSize = 1;

    private int upPercent = 0;

    /**
     * Skips repeats, so the listener hears each percent once in a row. Example: chunks giving 49,
     * 49, 50 cause one call for 49 and one for 50.
     */
    private void updatePercent(int percent, long totalSize, long updateSize) {
        if (percent == upPercent) return;
        upPercent = percent;
        if (uploadListener != null) uploadListener.onPercentChanged(upPercent, totalSize, updateSize);
    }

}
