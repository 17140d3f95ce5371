/*
 * Exposes file helpers to React Native: extracting zip and tar archives into a target folder,
 * writing base64 data to a temporary file, reading media durations, and picking a document through
 * the system picker. Each archive entry's canonical path is checked against the target folder
 * before anything is written. The picker flow runs in steps: loadFileByType or loadFileByPath
 * stores the promise in mPromise and launches an ACTION_GET_CONTENT intent with request code 500
 * or 600. onActivityResult later copies a content URI into the cache directory and resolves the
 * stored promise with a one-element array describing the file. The static URI, MIME type and size
 * helpers build that result map.
 */
package com.torrerio.tocmobile.rnutils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.imagepicker.VideoMetadata;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.tools.zip.ZipEntry;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class FileTools extends ReactContextBaseJavaModule implements ActivityEventListener {
  /**
   * Holds only one pending picker promise. Each loadFileBy* call overwrites it. Results with
   * request code 500 or 600 resolve it, a cancelled pick with null.
   */
  private Promise mPromise;
  /**
   * Static and set by each constructor, so it holds the context of the most recently built module;
   * the picker methods and onActivityResult use it.
   */
  private static ReactApplicationContext mContext;
  private static String TAG = "FileTools";
  public FileTools(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
    // Registers this module for activity results, which is how picker results reach
    // onActivityResult and settle the stored promise.
    mContext.addActivityEventListener(this);
  }

  /**
   * Streams source into dest in 1 KB chunks, creating or truncating dest; try-with-resources
   * closes both streams even when a read or write throws, and the IOException propagates to the
   * caller.
   */
  public static void copy(File source, File dest) throws IOException {
    try (InputStream is = new FileInputStream(source);
         OutputStream os = new FileOutputStream(dest)) {
      byte[] buffer = new byte[1024];
      int length;
      while ((length = is.read(buffer)) > 0) {
        os.write(buffer, 0, length);
      }
    }
  }

  /**
   * Compares canonical paths, so '..' segments and symbolic links are resolved before the check.
   * Example: base /data/out with entry ../x resolves to /data/x, which does not start with
   * /data/out/, so the result is false.
   */
  private static boolean isInsideDir(String basePath, File target) throws IOException {
    String base = new File(basePath).getCanonicalPath();
    String path = target.getCanonicalPath();
    // The base itself counts as inside, as for an entry whose name resolves to the folder itself.
    if (path.equals(base)) {
      return true;
    }
    // The trailing separator stops a sibling such as /data/outer from passing as a path inside
    // /data/out.
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return path.startsWith(base);
  }

  /**
   * Writes every entry of an already open zip under releasePath and returns false on the first
   * failure, which is logged; entries written before the failure stay on disk. The zip is not
   * closed here; unZipFile closes it.
   */
  private static boolean unzipFileHelper(org.apache.tools.zip.ZipFile zipFile,  String releasePath) {
    boolean isSuccess = true;
    try {

      for (Enumeration<?> entries = zipFile.getEntries(); entries.hasMoreElements(); ) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        String zipEntryName = entry.getName();
        String outPath = (releasePath + "/" + zipEntryName);
        // An entry that resolves outside releasePath throws, and the outer catch turns that into a
        // false result for the whole archive.
        if (!isInsideDir(releasePath + "/", new File(outPath))) {
          throw new IOException("Entry is outside of the target dir: " + zipEntryName);
        }

        if (entry.isDirectory()) {  //是目录
          File file = new File(outPath);
          if (!file.exists()) {
            file.mkdirs();
          }
          continue;
        }

        // Parent folder of the entry, cut at the last '/': for releasePath /a and entry b/c.txt it
        // is /a/b. It is created so that archives without separate directory entries still
        // extract.
        String fileName = outPath.substring(0, outPath.lastIndexOf("/"));//防止zip当中单独包含这个文件名
        File file = new File(fileName);
        if (!file.exists()) {
          file.mkdirs();
        }

        // The path is built from the same parts as outPath, so it is the path that passed the
        // containment check above.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(releasePath + "/" + zipEntryName));
             BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(entry))) {

          int c;
          byte buffer[] = new byte[1024];
          c = in.read(buffer);

          while (c != -1) {

            out.write(buffer, 0, c);
            c = in.read(buffer);
          }
        }
      }
    } catch (Exception e) {
      isSuccess = false;
      Log.d("Unzip","failed "+(e+""));
    }

    return isSuccess;
  }

  /**
   * 复制assets目录下的文件至sd卡中
   * @param context
   */
  public static void copyAssetFileToSDcard(Context context, String localpath, String fileName)
  {
    // Copies the asset named fileName to localpath/fileName, creating localpath first; an
    // IOException is printed and swallowed, so the caller gets no result either way.
    try {

      InputStream myInput;
      //Asset管理器
      AssetManager assetManager;
      assetManager = context.getResources().getAssets();

      myInput = assetManager.open(fileName);

      //判断目录是否存在
      File dir = new File(localpath);
      if (!dir.exists()) {
        dir.mkdirs();
      }
//创建输出流
      OutputStream myOutput = new FileOutputStream(localpath+"/"+fileName);
// 缓冲，大点提高速度，自己设定，一般是 1024
      byte[] buffer = new byte[4096];
      int length;
      while ((length = myInput.read(buffer)) > 0) {
        myOutput.write(buffer, 0, length);
      }
// 清除流中内容，关闭流
      myOutput.flush();
      myOutput.close();
      myInput.close();
    }catch (IOException e)
    {
      e.printStackTrace();
    }

  }

  // 公共静态方法，其他类想要解压时，只需要使用FileTools.unZipFile(文件路径,文件解压路径)
  public static boolean unZipFile(String zipfilePath, String releasePath) {
    // Entry names are decoded as UTF-8; an archive that cannot be opened returns false without
    // calling the helper.
    try {
      org.apache.tools.zip.ZipFile zipFile = new org.apache.tools.zip.ZipFile(zipfilePath,"UTF-8");

      boolean isSuccess = unzipFileHelper(zipFile, releasePath);
      // Closed after the helper returns; if close throws, the catch below makes the result false.
      zipFile.close();
      return isSuccess;
    } catch (Exception e) {
      return false;
    }
  }


  /**
   * Resolves the temp file's absolute path. Invalid base64 makes Base64.decode throw, and the
   * outer catch resolves an empty string; no path of this method rejects the promise.
   */
  @ReactMethod
  public void writeTempFileByBase64(String base64,String prefix,String suffix,Promise promise){
    try{
      byte[] data = Base64.decode(base64, Base64.NO_WRAP);

      String absolutePath = "";
      try {
        // createTempFile needs a prefix of at least 3 characters and writes into java.io.tmpdir.
        // If it or the write throws, the path stays "" and "" is resolved.
        File tempFile = File.createTempFile(prefix,suffix);
        //写文件
        try (OutputStream os = new FileOutputStream(tempFile)) {
          os.write(data);
        }
        absolutePath = tempFile.getAbsolutePath();
      } catch (Exception e) {
        e.printStackTrace();
      }
      promise.resolve(absolutePath);
    }catch (Exception e){
      promise.resolve("");
    }
  }

  /**
   * 解压tar文件
   */
  @ReactMethod
  public void unTar(String tarPath, String destFile, Promise promise) {
    // Reads entries in stream order and resolves true only if all of them extract; any failure,
    // including an entry that escapes destFile, resolves false and leaves earlier entries on disk.
    try (TarInputStream tarIn = new TarInputStream(new BufferedInputStream(
              new FileInputStream(tarPath)))) {

      File targetFile = new File(destFile);
      if (!targetFile.exists()) {
        // Only one folder level is created here; missing deeper parents are made per entry by the
        // mkdirs call below.
        targetFile.mkdir();
      }

      // 创建输出流，写数据到当前目录
      // tarIn.getNextEntry()返回tar包中对应的文件，如果到达文件尾，返回null
      TarEntry entry = null;
      while ((entry = tarIn.getNextEntry()) != null) {

        int count;
        byte data[] = new byte[2048];

        String outFileName = destFile + "/" + entry.getName();
        File outFile = new File(outFileName);
        // Checked before any folder or file is created, so an escaping entry creates nothing.
        if (!isInsideDir(destFile + "/", outFile)) {
          throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        if (entry.isDirectory()) {
          outFile.mkdirs();
          continue;
        }
        outFile.getParentFile().mkdirs();
        if (!outFile.exists()) {
          outFile.createNewFile();
        }

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFileName))) {
          // Reads until the stream reports -1 for the current entry, so each pass copies one
          // entry's bytes before getNextEntry moves on.
          while ((count = tarIn.read(data)) != -1) {

            bos.write(data, 0, count);

          }
        }
      }

      tarIn.close();
      promise.resolve(true);
    } catch (Exception ex) {
      promise.resolve(false);
    }
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    Log.d(TAG,"onActivityResult: request-"+requestCode);
    // 500 comes from openDataByType and 600 from openDataByPath. Any other result code of theirs
    // (the user cancelled the picker) resolves null.
    if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
        try{
          // A null result intent throws at data.getData() and is caught, so the stored promise
          // resolves null.
          DocumentFile dir = DocumentFile.fromSingleUri(mContext, data.getData());
          if (!dir.exists()) {
            throw new Exception("Folder does not exist");
          }
          Uri uri = dir.getUri();

          Uri saveUri;
          // Content URIs are copied into the cache directory so the returned path is a file URI;
          // other schemes are passed through unchanged.
          if (dir.getUri().getScheme().contains("content")) {
            saveUri =  getAppSpecificStorageUri(dir.getName(), uri, mContext);
          } else {
            saveUri =  uri;
          }
          WritableArray pathLists = Arguments.createArray();
          // Size, duration, name and type come from saveUri, while mtime comes from the originally
          // picked document.
          ReadableMap file = getVideoResponseMap(dir,saveUri,mContext);
          pathLists.pushMap(file);
          if(mPromise!=null){
            mPromise.resolve(pathLists);
          }

        }catch (Exception e){
          if(mPromise!=null){
            mPromise.resolve(null);
          }
        }
    }else if (requestCode == 600 && resultCode == Activity.RESULT_OK) {
      try{
        DocumentFile dir = DocumentFile.fromSingleUri(mContext, data.getData());
        if (!dir.exists()) {
          throw new Exception("Folder does not exist");
        }
        Uri uri = dir.getUri();

        Uri saveUri;
        if (dir.getUri().getScheme().contains("content")) {
          saveUri =  getAppSpecificStorageUri(dir.getName(), uri, mContext);
        } else {
          saveUri =  uri;
        }
        WritableArray pathLists = Arguments.createArray();
        // For a copied content URI this is the cache copy; for a file URI it is the picked file
        // itself. Dividing by 1000.0 keeps the fraction, so 2500 ms gives an mtime of 2.5.
        File out =new File(saveUri.getPath());
        WritableMap file =  Arguments.createMap();
        file.putDouble("mtime", out.lastModified() / 1000.0);
        file.putString("name", out.getName());
        file.putString("path", out.getAbsolutePath());
        file.putDouble("size", out.length());
        // type is 1 for a directory and 0 for anything else.
        file.putInt("type", out.isDirectory()?1:0);
        pathLists.pushMap(file);
        if(mPromise!=null){
          mPromise.resolve(pathLists);
        }

      }catch (Exception e){
        if(mPromise!=null){
          mPromise.resolve(null);
        }
      }
    }else if ((requestCode == 500 || requestCode == 600) && mPromise != null) {
      mPromise.resolve(null);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {

  }

  /**
   * Prepares a MediaPlayer synchronously and reads its duration in milliseconds, so 90500 becomes
   * 90.5 seconds; any failure resolves null.
   */
  @ReactMethod
  public void getAudio(String path, Promise promise) {
    try {
      //创建MediaPlayer对象
      MediaPlayer mediaPlayer = new MediaPlayer();
      //文件路径
      mediaPlayer.setDataSource(path);
      //准备资源
      mediaPlayer.prepare();
      //获得长度
      float duration = mediaPlayer.getDuration();
      mediaPlayer.release();
      WritableMap audio = Arguments.createMap();
      audio.putDouble("duration",duration/1000);
      promise.resolve(audio);
    } catch (Exception e) {
      promise.resolve(null);
    }

  }
  /**
   * Same steps as getAudio, returning the duration in seconds under the key 'duration'.
   */
  @ReactMethod
  public void getVideo(String path, Promise promise) {
    try {
      //创建MediaPlayer对象
      MediaPlayer mediaPlayer = new MediaPlayer();
      //文件路径
      mediaPlayer.setDataSource(path);
      //准备资源   初始化
      mediaPlayer.prepare();
      //获得长度
      float duration = mediaPlayer.getDuration();
      mediaPlayer.release();
      WritableMap audio = Arguments.createMap();
      audio.putDouble("duration",duration/1000);
      promise.resolve(audio);
    } catch (Exception e) {
      promise.resolve(null);
    }

  }
  /**
   * Relies on mPromise being set first, as loadFileByType does, because the result only settles
   * the stored promise.
   */
  public void openDataByType(String mimeType) {
      // Below API 26 nothing is launched, and the stored promise resolves null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        mContext.startActivityForResult(intent, 500, null);
      } else if (mPromise != null) {
        mPromise.resolve(null);
      }
  }
  /**
   * path goes through Uri.parse and is only the picker's starting location; the result arrives in
   * onActivityResult under request code 600.
   */
  public void openDataByPath(String mimeType,String path) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Uri iuri = Uri.parse(path);
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(mimeType);
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,iuri);
      mContext.startActivityForResult(intent, 600, null);
    } else if (mPromise != null) {
      mPromise.resolve(null);
    }
  }
  /**
   * If a second call comes before the first result, the first promise is never settled and the
   * next result resolves only the newer one.
   */
  @ReactMethod
  public void loadFileByType (String mimeType,Promise promise){
    mPromise = promise;
    openDataByType(mimeType);
  }

  @ReactMethod
  public void loadFileByPath (String mimeType,String path,Promise promise){
    mPromise = promise;
    openDataByPath(mimeType,path);
  }


  /**
   * Returns null for a null uri. Otherwise the content is copied into a file named after the last
   * segment of dirName in the cache directory, and its file URI is returned.
   */
  static public Uri getAppSpecificStorageUri(String dirName, Uri uri, Context context) throws IOException {
    if (uri == null) {
      return null;
    }

    ContentResolver resolver = context.getContentResolver();
    // The cache file is named after dirName's last segment, so two picks with the same display
    // name share one file, and the second copy overwrites the first.
    String mimeType = resolver.getType(uri);
    File file = createFile(context, dirName, getFileTypeFromMime(mimeType));
    Uri result = Uri.fromFile(file);

    // A failed copy throws, so no URI to a partial copy is returned.
    copyUri(uri, result, resolver);

    return result;
  }

  /**
   * Opens the destination before the source, so the destination is created or truncated even if
   * the source then fails to open; errors are printed and rethrown.
   */
  static public void copyUri(Uri srcUri, Uri dstUri, ContentResolver resolver) throws IOException {
    try (OutputStream os = resolver.openOutputStream(dstUri);
         InputStream is = resolver.openInputStream(srcUri)) {
      byte[] buffer = new byte[8192];
      int bytesRead;
      while ((bytesRead = is.read(buffer)) != -1) {
        os.write(buffer, 0, bytesRead);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
      throw ex;
    }
  }
  /**
   * Parses 'yyyy-MM-dd HH:mm:ss' in the default locale and time zone and returns null on a
   * ParseException; parse(String) ignores any text after a valid leading match.
   */
  static public Date convertStringToDate(String dateStr) {
    Date date = null;

    SimpleDateFormat simpleDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    try {
      date = simpleDateFormat.parse(dateStr);

    } catch (ParseException e) {
      e.printStackTrace();
    }

    return date;
  }
  /**
   * name is the URI's last path segment, which is the cache file's name for a copied content URI;
   * duration comes from the image picker library's VideoMetadata.
   */
  static ReadableMap getVideoResponseMap(DocumentFile file,Uri uri, Context context) {
    String path = uri.getLastPathSegment();
    WritableMap map = Arguments.createMap();
    VideoMetadata metadata = new VideoMetadata(uri, context);
    map.putString("path",uri.toString());
    map.putDouble("size", getFileSize(uri, context));
    map.putInt("duration",metadata.getDuration());
    map.putString("name", path);
    map.putString("type",getMimeType(uri, context));
    // lastModified() is a long, so this is integer division: 2500 ms gives 2.0.
    map.putDouble("mtime", file.lastModified() / 1000);

    return map;
  }
  /**
   * The three image types map directly; any other type goes through MimeTypeMap, which returns
   * null for an unknown type, and a null input gives 'jpg'.
   */
  static String getFileTypeFromMime(String originalFileType) {
    if (originalFileType == null) {
      return "jpg";
    }

    switch (originalFileType) {
      case "image/jpeg": return "jpg";
      case "image/gif": return "gif";
      case "image/png": return "png";
      default:
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(originalFileType);
    }
  }

  /**
   * Reads the size from a read-only file descriptor; a URI that cannot be opened gives 0, and
   * getStatSize gives -1 when the size is unknown.
   */
  static double getFileSize(Uri uri, Context context) {
    double fileSizeInBytes = 0;

    try (ParcelFileDescriptor videoAsset = context.getContentResolver().openFileDescriptor(uri, "r")) {
      fileSizeInBytes = videoAsset.getStatSize();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return fileSizeInBytes;
  }
  /**
   * Returns the File object even when createNewFile fails or the file already exists, so an
   * existing cache file is reused.
   */
  static public File createFile(Context context, String dirName, String suffix) {
    File file = null;
    try {
      File storageDir = context.getCacheDir();
      // only the name's last segment, so the file stays in the cache directory
      file = new File(storageDir, new File(dirName).getName());
      file.createNewFile();

    } catch (Exception e) {
      e.printStackTrace();
    }
    return file;
  }
  /**
   * File URIs are typed by their extension; any other scheme is asked of the content resolver.
   */
  static String getMimeType(Uri uri, Context context) {
    String mimeType;
    if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
      mimeType = getMimeTypeFromFileUri(uri);
    } else {
      ContentResolver contentResolver = context.getContentResolver();
      mimeType = contentResolver.getType(uri);
    }
    return mimeType;
  }
  static String getMimeTypeFromFileUri(Uri uri) {
    String type = null;
    // A name without an extension gives an empty string, which MimeTypeMap maps to null.
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    if (extension != null) {
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      type = mime.getMimeTypeFromExtension(extension);
    }
    return type;
  }

}
