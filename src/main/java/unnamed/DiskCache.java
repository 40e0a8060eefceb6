/*
 * Keeps strings, byte arrays and bitmaps as files in one cache folder, with one instance per
 * folder and process, and evicts the least recently used files to stay within a byte limit and a
 * file-count limit. Each save goes through FileStore: it removes the old entry, writes the file
 * named by the key's hash, then trackFile evicts older files and updates the counters. Each read
 * goes through touch, which refreshes the entry's timestamp. Entries saved with an expiry carry a
 * text header made of a 13-digit millisecond stamp, '-', the timeout in seconds and a space;
 * CacheCodec adds, checks and strips this header, and expired entries are deleted when read.
 * Counters and timestamps for files already on disk are filled by a background scan started in the
 * constructor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DiskCache {

    /**
     * Keyed by the absolute cache path plus the process id suffix, so each process holds its own
     * instance per folder.
     */
    private static Map<String, DiskCache> instances = new HashMap<String, DiskCache>();
    private FileStore store;

    public static DiskCache getInstance(Context context) {
        // Uses a folder named ACache under the app's cache dir.
        return getInstance(context, "ACache");
    }

    /**
     * create a instance
     */
    public static DiskCache getInstance(Context ctx, String cacheName) {
        File f = new File(ctx.getCacheDir(), cacheName);
        // Caps the total size at 50,000,000 bytes; Integer.MAX_VALUE leaves the file count
        // unbounded in practice.
        return getInstance(f, 50000000L, Integer.MAX_VALUE);
    }

    /**
     * create a instance
     */
    public static DiskCache getInstance(final File cacheDir, final long maxSize, final int maxCount) {
        // Concatenating the File yields its absolute path string, the same key that the put below
        // uses.
        DiskCache manager = instances.get(cacheDir.getAbsoluteFile() + getPidSuffix());
        if (manager == null) {
            manager = new DiskCache(cacheDir, maxSize, maxCount);
            instances.put(cacheDir.getAbsolutePath() + getPidSuffix(), manager);
        }
        return manager;
    }

    /**
     * get suffix for current process
     */
    private static String getPidSuffix(){
        // Example: pid 1234 gives "_1234", which keeps instances of separate processes apart.
        return "_" + android.os.Process.myPid();
    }

    /**
     * constructor
     */
    private DiskCache(final File cacheDir, final long maxSize, final int maxCount) {
        // Throws a RuntimeException when the folder is missing and can't be created.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new RuntimeException("can't make dirs in "
                    + cacheDir.getAbsolutePath());
        }
        store = new FileStore(cacheDir, maxSize, maxCount);
    }

    /**
     * save string into cache
     * cache without expiration.
     */
    public void saveString(final String key, final String str) {
        // An earlier entry under this key first gives back its size and count.
        store.remove(key);
        File file = store.fileFor(key);
        BufferedWriter out = null;
        try {
            // FileWriter truncates any leftover file and writes with the platform default charset.
            out = new BufferedWriter(new FileWriter(file), 1024);
            out.write(str);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Tracking runs after the writer is closed, so sizeOf sees the flushed length.
            store.trackFile(file);
        }
    }

    /**
     * save string into cache
     * Cache with expiration.
     * If the stored string has been expired, then the reading
     * fails.
     *
     * @param timeOut time out time in second.
     */
    public void saveStringWithExpiry(final String key, final String str, final int timeOut) {
        // Example: timeout 60 stores the 13-digit current time, then "-60 ", then str.
        saveString(key, CacheCodec.addTimestampHeader(timeOut, str));
    }

    /**
     * get string from cache. only when the cache is
     * alive could we return the string.
     */
    public String getString(final String key) {
        String result = null;
        // touch also marks an existing entry as just used, moving it to the back of the eviction
        // order.
        File file = store.touch(key);
        if (file.exists()) {
            BufferedReader inputReader = null;
            boolean expired = false;
            try {
                inputReader = new BufferedReader(new FileReader(file));
                String readString = "";
                char[] buffer = new char[1024];
                int length;
                // Read in blocks, not lines, so line breaks come back as they were saved.
                while ((length = inputReader.read(buffer)) != -1) {
                    readString += new String(buffer, 0, length);
                }
                // The header is checked on the text's default-charset bytes; text without a valid
                // header never expires.
                if(CacheCodec.isExpired(readString)){
                    expired = true;
                }else{
                    // Strips up to the first space only when a header is present; plain values
                    // come back unchanged.
                    result = CacheCodec.stripHeader(readString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // expired entries are removed once the reader is closed
            if (expired) {
                remove(key);
            }
        }
        // Null means the entry is missing, expired or could not be read.
        return result;
    }


    /**
     * save bytes array into cache
     */
    public void saveBytes(String key, byte[] data) {
        store.remove(key);
        File file = store.fileFor(key);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            store.trackFile(file);
        }
    }

    public void saveBytesWithExpiry(String key, byte[] data, int timeOut){
        // The header bytes come before the payload, so getBytes can check the expiry without
        // knowing what the payload is.
        saveBytes(key, CacheCodec.addTimestampHeader(timeOut, data));
    }

    public byte[] getBytes(String key) {
        byte[] data = null;
        RandomAccessFile RAFile = null;
        boolean expired = false;
        try {
            File file = store.touch(key);
            if (!file.exists()){
                return data;
            }

            RAFile = new RandomAccessFile(file, "r");
            // The buffer is sized to the whole file; the cast limits entries to int range.
            byte[] buffer = new byte[(int) RAFile.length()];
            RAFile.read(buffer);

            if(CacheCodec.isExpired(buffer)){
                expired = true;
            }else{
                data = CacheCodec.stripHeader(buffer);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (RAFile != null) {
                try {
                    RAFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // expired entries are removed once the file is closed
        if (expired) {
            remove(key);
        }
        return data;
    }

    public void saveBitmap(String key, Bitmap bmp, int timeOut) {
        // Bitmaps are stored as PNG bytes behind the expiry header, so they expire like other
        // entries.
        saveBytesWithExpiry(key, CacheCodec.bitmapToBytes(bmp), timeOut);
    }

    public Bitmap getBitmap(String key) {
        byte[] data = getBytes(key);
        // A missing or expired entry gives null instead of being decoded.
        return data == null?null:CacheCodec.bytesToBitmap(data);
    }

    public boolean remove(String key) {
        // Returns whether the file was deleted, so it is false when there was no file.
        return store.remove(key);
    }

    public void clear() {
        store.clear();
    }

    /**
     * Tracks each cached file's last-use time together with running totals of bytes and files;
     * DiskCache passes it keys, or files it got from fileFor.
     */
    public class FileStore{
        /**
         * 存储每一个文件上一次修改的时间
         */
        private final Map<File, Long> fileTimes = Collections.synchronizedMap( new HashMap<File, Long>());
        protected File cacheDir;
        /**
         * Byte limit enforced in trackFile.
         */
        private final long maxSize;
        /**
         * File-count limit; trackFile evicts files until the new one fits under it.
         */
        private final int maxCount;
        /**
         * Running sum of the tracked files' lengths; being atomic, it does not lose updates made
         * from different threads.
         */
        private final AtomicLong totalSize;
        private final AtomicInteger fileCount;
        private FileStore(File cacheDir, long maxSize, int maxCount){
            this.cacheDir = cacheDir;
            this.maxSize = maxSize;
            this.maxCount = maxCount;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            // Starts the background scan, so both counters read zero until the scan sets them.
            initialize();
        }

        /**
         * 初始化：在后台线程中统计已有缓存文件的大小和数量
         */
        private void initialize(){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int fileSize = 0;
                    int fileCount=0;
                    // listFiles gives null when the folder can't be listed; the counters then stay
                    // as they are.
                    File[] files = FileStore.this.cacheDir.listFiles();
                    if(files != null){
                        for(File f : files){
                            fileSize += sizeOf(f);
                            fileCount += 1;
                            // Existing files are stamped with their last-modified time, so the
                            // oldest on disk are evicted first.
                            FileStore.this.fileTimes.put(f, f.lastModified());
                        }
                        // The totals are set, not added to, when the scan ends.
                        FileStore.this.totalSize.set(fileSize);
                        FileStore.this.fileCount.set(fileCount);
                    }
                }
            }).start();
        }

        private void trackFile(File file){
            // Example: with maxCount 3 and 3 tracked files, one file is evicted, leaving 2, and
            // the increment below brings the count back to 3.
            int curFileCount = fileCount.get();
            while(curFileCount+1 > maxCount){
                long size = evictOldest();
                totalSize.addAndGet(-size);
                curFileCount = fileCount.addAndGet(-1);
            }
            fileCount.addAndGet(1);

            long fileSize = sizeOf(file);
            long currentSize = totalSize.get();
            // Evicts until the new file's size fits under maxSize, or nothing is left to evict
            // (a file larger than maxSize is then kept alone).
            while(currentSize + fileSize > maxSize && !fileTimes.isEmpty()){
                // evictOldest can't pick the new file, since that file enters fileTimes only
                // further down.
                long size = evictOldest();
                currentSize = totalSize.addAndGet(-size);
            }
            totalSize.addAndGet(fileSize);

            Long timeStamp = System.currentTimeMillis();
            // The disk timestamp mirrors the map, so the startup scan of a later instance keeps
            // the same eviction order.
            file.setLastModified(timeStamp);
            fileTimes.put(file, timeStamp);
        }

        private File touch(String key){
            File file = fileFor(key);
            // Only a file that exists is an entry; a miss records nothing to evict.
            if (file.exists()) {
                Long timeStamp = System.currentTimeMillis();
                file.setLastModified(timeStamp);
                fileTimes.put(file, timeStamp);
            }
            return file;
        }

        private File fileFor(String key){
            // The file name is the key's hashCode, so keys with equal hashes share one file.
            // The folder is made again when a clear removed it (UIL's clearDiscCache deletes it empty).
            cacheDir.mkdirs();
            // Example: key "a" has hashCode 97 and maps to file "97"; a negative hash gives a name
            // starting with '-'.
            return new File(cacheDir, "" + key.hashCode());
        }

        private boolean remove(String key){
            File file = fileFor(key);
            // Counters change only for files the map tracks, so removing an absent or untracked
            // key leaves them unchanged.
            if (fileTimes.remove(file) != null) {
                totalSize.addAndGet(-sizeOf(file));
                fileCount.addAndGet(-1);
            }
            return file.delete();
        }

        private void clear(){
            // The map and counters are reset before the files are deleted.
            fileTimes.clear();
            totalSize.set(0);
            fileCount.set(0);
            File[] files = cacheDir.listFiles();
            if(files != null){
                for(File f : files){
                    f.delete();
                }
            }
        }

        /**
         * 删除最近最少使用的缓存
         *
         * @return size of the deleted file.
         */
        private long evictOldest(){
            long size;
            // An empty map gives 0, which lets trackFile's size loop end.
            if(!fileTimes.isEmpty()){
                Set<Map.Entry<File, Long>> entries = fileTimes.entrySet();
                File leastRecentFile=null;
                Long leastTimeStamp=null;
                // Iterating a synchronizedMap's entry set needs a lock on the map itself; the scan
                // is linear in the number of entries, and the strict comparison keeps the first of
                // equal stamps.
                synchronized (fileTimes) {
                    for(Map.Entry<File, Long> entry : entries){
                        if(leastRecentFile == null){
                            leastRecentFile = entry.getKey();
                            leastTimeStamp = entry.getValue();
                        }else{
                            Long timeStamp = entry.getValue();
                            if(timeStamp < leastTimeStamp){
                                leastRecentFile = entry.getKey();
                                leastTimeStamp = timeStamp;
                            }
                        }
                    }
                }
                // Size is measured before deleting, because a deleted file reports length 0.
                size = sizeOf(leastRecentFile);
                // The map entry is dropped once its file is gone, deleted here or before.
                if(leastRecentFile.delete() || !leastRecentFile.exists()){
                    fileTimes.remove(leastRecentFile);
                }
            }else{
                size = 0;
            }

            return size;
        }

        /**
         * return the size of the file.
         */
        private long sizeOf(File file){
            // A missing file reports length 0.
            return file.length();

        }
    }

    /**
     * Adds, detects, reads and strips the expiry header on strings and byte arrays, and converts
     * bitmaps to and from PNG bytes.
     */
    static class CacheCodec{

        private static boolean isExpired(String value){
            // A string is checked through its default-charset bytes.
            return isExpired(value.getBytes());
        }

        private static boolean isExpired(byte[] value){
            String[] text = splitHeader(value);
            if(text != null && text.length == 2){
                String timeStamp = text[0];
                String durStr = text[1];
                // Drops the zeros that buildHeader pads in before the stamp is parsed.
                while(timeStamp.startsWith("0")){
                    timeStamp = timeStamp.substring(1, timeStamp.length());
                }
                long timeMillis = Long.valueOf(timeStamp);
                long curTime = System.currentTimeMillis();
                // Converts seconds to milliseconds; example: a stamp of 1000000000000 with 60
                // expires once the clock passes 1000000060000. A negative timeout, which the
                // header pattern allows, makes the entry expire at once.
                long duration = Long.valueOf(durStr)*1000;
                if(curTime > timeMillis+duration){
                    return true;
                }
            }
            return false;
        }

        private static String addTimestampHeader(int timeOut, String str){
            StringBuilder sbu = new StringBuilder();
            sbu.append(buildHeader(timeOut))
                    .append(str);
            str = sbu.toString();
            return str;
        }

        private static byte[] addTimestampHeader(int timeOut, byte[] data){
            byte[] header = buildHeader(timeOut).getBytes();
            // Lays out the header bytes followed by the payload.
            byte[] newData = new byte[header.length+data.length];
            System.arraycopy(header, 0, newData, 0, header.length);
            System.arraycopy(data, 0, newData, header.length, data.length);
            data = newData;
            return data;
        }

        private static String stripHeader(String text){
            if(text != null && hasHeader(text.getBytes())){
                // The first space ends the header, so spaces inside the payload are kept.
                int index = text.indexOf(' ');
                text = text.substring(index+1, text.length());
            }
            return text;
        }

        private static byte[] stripHeader(byte[] data){
            if(hasHeader(data)){
                int index = indexOfByte(data, ' ');
                data = copyRange(data, index+1, data.length);
            }
            return data;
        }

        private static boolean hasHeader(byte[] data){
            // A header is a 13-digit stamp, '-' at index 13, the duration's digits, and then a
            // space; other text with '-' at index 13 is plain text.
            if(data != null && data.length > 15 && data[13] == '-'){
                int index = indexOfByte(data, ' ');
                // Example: "0001234567890-60 abc" matches on "0001234567890-60";
                // "0001234567890--5" for a negative timeout also matches.
                return index > 14 && new String(copyRange(data, 0, index)).matches("\\d{13}--?\\d{1,10}");
            }
            return false;
        }

        private static String[] splitHeader(byte[] data){
            if(hasHeader(data)){
                // Element 0 is the 13-digit stamp, and element 1 is the timeout text between '-'
                // and the space.
                return new String[]{
                        new String(copyRange(data, 0, 13)),
                        new String(copyRange(data, 14, indexOfByte(data, ' ')))
                };
            }
            return null;
        }

        private static int indexOfByte(byte[] data, char c){
            for(int i=0;i<data.length;i++){
                if(data[i] == c){
                    return i;
                }
            }
            // Returns -1 when the byte is absent; callers use the index only after hasHeader has
            // found a space.
            return -1;
        }

        private static byte[] copyRange(byte[] data, int from, int to) {
            int length = to - from;
            if (length < 0){
                throw new IllegalArgumentException(from + " > " + to);
            }
            byte[] copy = new byte[length];
            // Copies only what the source holds; when to runs past its end, the rest of the copy
            // stays zero.
            System.arraycopy(data, from, copy, 0,Math.min(data.length - from, length));
            return copy;
        }

        private static String buildHeader(int timeOut){
            long curTime = System.currentTimeMillis();
            String curTimeStr = ""+curTime;
            // Pads the stamp to 13 digits so it always sits at indexes 0 to 12, which hasHeader
            // relies on.
            while(curTimeStr.length() < 13){
                curTimeStr = "0" + curTimeStr;
            }
            StringBuilder sbu = new StringBuilder();
            sbu.append(curTimeStr).append("-")
                    .append(timeOut).append(" ");
            return  sbu.toString();
        }

        private static byte[] bitmapToBytes(Bitmap bmp){
            byte[] bytes;
            // A null bitmap gives null bytes.
            if (bmp != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bytes = baos.toByteArray();
            } else {
                bytes = null;
            }
            return bytes;
        }

        private static  Bitmap bytesToBitmap(byte[] bytes){
            // An empty array gives null; decodeByteArray also returns null for bytes that are not
            // an image.
            return bytes.length == 0?null:BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }
}
