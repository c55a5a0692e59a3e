/*
 * Manages the app's media files: it picks a storage folder (an app-named folder on the first
 * non-removable volume, otherwise the app's internal files directory), creates fixed temp files
 * for camera photos and videos, copies media into that folder, and stores bitmaps as JPEG files
 * backed by an in-memory LRU cache. One shared instance is reached through getInstance, and init
 * must run before any method that reads mContext or the cache. Most methods fill storageDir lazily
 * when it is still null. Static helpers copy streams, read a content URI's data column, open a URI
 * for reading and publish saved media to the gallery through the media scanner.
 */
package com.quametro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.quametro.ui.UiUtils;
import com.quametro.util.VersionUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class MediaStorage
{
    /**
     * Format putBitmap uses when writing bitmaps to disk; it is public, so callers can switch it.
     */
    public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    public Context mContext;
    public File storageDir;

    /**
     * The budget is in kilobytes because sizeOf returns kilobytes, so 10 * 1024 allows about 10 MB
     * of bitmaps.
     */
    public LruCache<String, Bitmap> mMemoryCache;
    public Set<SoftReference<Bitmap>> mReusableBitmaps;

    public static MediaStorage instance;

    public static MediaStorage getInstance()
    {
        if ( instance == null )
        {
            instance = new MediaStorage();
        }
        return instance;
    }

    public MediaStorage() {}

    /**
     * Sets the context and storage folder and builds a fresh cache and reusable set, so calling it
     * again drops every cached bitmap.
     */
    public void init( Context context )
    {
        mContext = context;
        storageDir = getStorageDir( context );

        mReusableBitmaps = Collections.synchronizedSet( new HashSet<SoftReference<Bitmap>>() );
        mMemoryCache = new LruCache<String, Bitmap>( 10 * 1024 ) {
            @Override
            public int sizeOf( String key, Bitmap bitmap ) {
                // Example: a 400x300 ARGB_8888 bitmap is 480,000 bytes, which counts as 468 units;
                // anything under 1 KB counts as 1, so every entry uses part of the budget.
                int s = getBitmapSize( bitmap ) / 1024;
                return s == 0 ? 1 : s;
            }
            @Override
            public void entryRemoved( boolean evicted, String key, Bitmap oldValue, Bitmap newValue ) {
                // Runs when an entry is evicted, replaced or removed, so the displaced bitmap
                // stays softly reachable in mReusableBitmaps instead of being dropped outright.
                mReusableBitmaps.add( new SoftReference<>( oldValue ) );
            }
        };
    }

    /**
     * Deletes the whole temp folder and its contents, then rescans the path so the gallery drops
     * the removed items; a failed delete is only logged and the scan still runs.
     */
    public void clearTemp( Context context )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( context );
        }

        File folder = new File( storageDir + "/yabb_temp_file" );
        try {
            FileUtils.deleteDirectory( folder );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        scanMedia( context, folder.getAbsolutePath() );
    }

    /**
     * Always returns the same fixed path, and deletes any earlier content first, so a second call
     * wipes the file the first call returned; a createNewFile failure is only logged and the File
     * is still returned.
     */
    public File createTempPhotoFile( Context context )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( context );
        }

        if ( storageDir != null )
        {
            File folder = new File( storageDir + "/yabb_temp_file" );
            folder.mkdirs();
            File file = new File( folder.getAbsolutePath(), "yabb_temp.jpg" );
            if ( file.exists() )
            {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            try {
                file.createNewFile();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            return file;
        }
        return null;
    }

    /**
     * ".jpg" is appended to fileName, so pass the name without an extension: "avatar" becomes
     * yabb_temp_file/avatar.jpg.
     */
    public File createTempPhotoFileWithName( Context context, String fileName )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( context );
        }

        if ( storageDir != null )
        {
            File folder = new File( storageDir + "/yabb_temp_file" );
            folder.mkdirs();
            File file = new File( folder.getAbsolutePath(), String.format( Locale.getDefault(), "%s.jpg", fileName ) );
            if ( file.exists() )
            {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            try {
                file.createNewFile();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            return file;
        }
        return null;
    }

    /**
     * Same fixed-path, delete-then-create behaviour as the photo variant, using yabb_temp.mp4.
     */
    public File createTempVideoFile( Context context )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( context );
        }

        File folder = new File( storageDir + "/yabb_temp_file" );
        folder.mkdirs();
        File file = new File( folder.getAbsolutePath(), "yabb_temp.mp4" );
        if ( file.exists() )
        {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        try {
            file.createNewFile();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * videoName is used unchanged, so it must already carry its extension.
     */
    public File createTempVideoFile( Context context, String videoName )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( context );
        }

        File folder = new File( storageDir + "/yabb_temp_file" );
        folder.mkdirs();
        File file = new File( folder.getAbsolutePath(), videoName );
        if ( file.exists() )
        {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        try {
            file.createNewFile();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Needs init to have run when storageDir is null, because the folder is then derived from
     * mContext.
     */
    public String getMediaFolder()
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( mContext );
        }

        return storageDir.getAbsolutePath();
    }

    /**
     * Looks in storageDir first, and otherwise returns the path under the internal files directory
     * whether or not the file exists there, so the result is never null but may point to a missing
     * file.
     */
    public String getMediaPath( String fileName )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( mContext );
        }
        File file = new File( storageDir, fileName );
        if ( file.exists() )
        {
            return file.getAbsolutePath();
        }
        return new File( mContext.getFilesDir(), fileName ).getAbsolutePath();
    }

    /**
     * Uses the same two-place lookup as getMediaPath; File.length gives 0 when the file exists in
     * neither place.
     */
    public long getFileSize( String fileName )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( mContext );
        }
        File file = new File( storageDir, fileName );
        if ( file.exists() )
        {
            return file.length();
        }
        return new File( mContext.getFilesDir(), fileName ).length();
    }

    /**
     * From Lollipop on, the allocation size is used, which can exceed getByteCount when a larger
     * buffer is reused for a smaller image, so the cache weighs the real memory held.
     */
    public final int getBitmapSize( Bitmap bitmap )
    {
        //Before Lollipop
        if ( !VersionUtils.hasLollipop() )
            return bitmap.getByteCount();

        //Lollipop and later
        return bitmap.getAllocationByteCount();
    }

    /**
     * Example: with a volume root R, the folder is R/<app_name>. The method falls back to the
     * files directory when no non-removable volume is found or the folder cannot be created, so it
     * never returns null.
     */
    public final File getStorageDir( Context context )
    {
        String root = MediaStorage.getExternalStoragePath( context, false );
        if ( root != null )
        {
            File extFolder = new File( root + "/" + context.getResources().getString( R.string.app_name ) );
            if ( createDir( extFolder ) )
            {
                return extFolder;
            }
            return new File( context.getFilesDir(), "" );
        }
        return new File( context.getFilesDir(), "" );
    }

    /**
     * Returns true when the path already exists or mkdirs created it.
     */
    public final boolean createDir( File dir )
    {
        if ( !dir.exists() )
        {
            return dir.mkdirs();
        }
        return true;
    }

    /**
     * Copies a stored media file into a public gallery folder named after the app, under Movies
     * for mp4 and under Pictures for anything else, with a name of the form
     * yabb_YYYYMMDD-HHMMSS.ext. Two saves with the same extension in the same second give the same
     * name, and the earlier file is deleted. Errors are swallowed, so the only sign of success is
     * the toast.
     */
    public static void saveMediaToGallery( Context ctx, String srcPath )
    {
        Calendar now = Calendar.getInstance();
        // The extension starts after the first dot, so "a.b.jpg" yields "b.jpg", and a path with
        // no dot yields the whole path.
        String ext = srcPath.substring( srcPath.indexOf( "." ) + 1 );
        String fileName = String.format( Locale.getDefault(), "yabb_%4d%02d%02d-%02d%02d%02d.%s", now.get( Calendar.YEAR ), now.get( Calendar.MONTH ) + 1, now.get( Calendar.DAY_OF_MONTH ), now.get( Calendar.HOUR_OF_DAY ), now.get( Calendar.MINUTE ), now.get( Calendar.SECOND ), ext );
        String root = ext.equals( "mp4" ) ? Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES ).toString() : Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ).toString();
        File yabbFolder = new File( root + "/" + ctx.getString( R.string.app_name ) );
        yabbFolder.mkdirs();
        File saveFile = new File( yabbFolder, fileName );
        if ( saveFile.exists() )
        {
            //noinspection ResultOfMethodCallIgnored
            saveFile.delete();
        }

        try {
            // srcPath is resolved through getMediaPath, so a bare name is looked up in the media
            // folder and then in the files directory.
            File sourceFile = new File( MediaStorage.getInstance().getMediaPath( srcPath ) );
            try ( InputStream in = new FileInputStream( sourceFile ) ) {
            if ( copyToFile( in, saveFile ) ) //save to gallery
            {
                UiUtils.longToast( ctx, ctx.getResources().getString( R.string.string_successfully_saved ) );
                scanMedia( ctx, saveFile.getAbsolutePath() );
            }
            }
        }
        catch ( RuntimeException | IOException e )
        {
        }
    }

    /**
     * The completion callback is empty, so the scan is started without waiting for its result.
     */
    public static void scanMedia( Context ctx, String fullPath )
    {
        MediaScannerConnection.scanFile( ctx, new String[] { fullPath }, null, ( path, uri ) -> {
        } );
    }

    /**
     * Writes the bitmap to storageDir/<key>.jpg at quality 85, then caches a copy, and returns the
     * file name, such as "photo" giving "photo.jpg". It returns null for a null bitmap, an empty
     * key, a failed compress or an I/O error; a cache failure is ignored.
     */
    public String putBitmap( final String key, final Bitmap bitmap )
    {
        if ( bitmap != null && !TextUtils.isEmpty( key ) )
        {
            if ( storageDir == null )
            {
                storageDir = getStorageDir( mContext );
            }

            OutputStream out = null;
            try
            {
                out = newOutputStreamForKey( key );
                if ( !bitmap.compress( compressFormat, 85, out ) )
                {
                    return null;
                }
                // Closing here lets a flush or close error reach the IOException catch and return
                // null; the second close in finally only handles the early-return and exception
                // paths.
                out.close();
            }
            catch ( final RuntimeException e ) {
                return null;
            }
            catch ( final IOException e ) {
                return null;
            }
            finally
            {
                closeStream( out );
            }
            try
            {
                if ( mMemoryCache != null )
                {
                    // A separate mutable copy is cached, so later changes to or recycling of the
                    // caller's bitmap do not affect the cached one.
                    mMemoryCache.put( key, bitmap.copy( bitmap.getConfig(), true ) );
                }
            }
            catch ( final RuntimeException e ) {
                //Nothing to do
            }

            return getFileForKey( key ).getName();
        }
        return null;
    }

    /**
     * Checks memory first and skips recycled entries, then decodes from disk. A key such as
     * "photo" or "photo.jpg" maps to the file photo.jpg, found through getMediaPath. It returns
     * null when the key is null, the file is absent or decoding fails.
     */
    public Bitmap getBitmap( final String key )
    {
        if ( key == null )
        {
            return null;
        }

        Bitmap bitmap = null;
        if ( mMemoryCache != null )
        {
            bitmap = mMemoryCache.get( key );
            if ( bitmap != null && !bitmap.isRecycled() )
            {
                return bitmap;
            }
        }

        // Cleared so that a recycled bitmap left over from the cache lookup is never returned.
        bitmap = null;
        String fileName = key + ( key.contains( ".jpg" ) ? "" : ".jpg" );
        File file = new File( getMediaPath( fileName ) );
        if ( file.exists() )
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory of disk-loaded
            // bitmaps but drops alpha.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile( file.getAbsolutePath(), opt );
        }
        try
        {
            if ( mMemoryCache != null )
            {
                if ( bitmap != null )
                {
                    mMemoryCache.put( key, bitmap );
                }
            }
        }
        catch ( final RuntimeException e ) {
        }
        return bitmap;
    }

    /**
     * Creates or truncates <key>.jpg in the storage folder; the caller owns the returned stream
     * and must close it.
     */
    public final OutputStream newOutputStreamForKey( final String key )
            throws FileNotFoundException
    {
        return new BufferedOutputStream( new FileOutputStream( getFileForKey( key ) ) );
    }

    public final void closeStream(final Closeable stream) {
        if ( stream != null ) {
            try {
                stream.close();
            } catch ( final IOException e ) {
            }
        }
    }

    public final File getFileForKey( final String key )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( mContext );
        }

        return new File( storageDir, key + ".jpg" );
    }

    /**
     * Deletes the file wherever getMediaPath finds it, whether in the media folder or in the
     * internal files directory.
     */
    public void remove( String fileName )
    {
        File file = new File( getMediaPath( fileName ) );
        if ( file.exists() )
        {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Copies an image into the media folder under a new base name and returns its full path. The
     * extension is taken from the last dot and lowercased, so "/x/Pic.JPEG" with newFileName "a"
     * gives "a.jpeg". It returns null for an empty path, no dot, an extension that matches none of
     * the listed image types, or an I/O error.
     */
    public String copyMedia( String newFileName, String srcPath )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( mContext );
        }

        if ( srcPath == null || srcPath.length() == 0 )
        {
            return null;
        }
        int pos = srcPath.lastIndexOf( "." );
        if ( pos < 0 )
        {
            return null;
        }
        String ext = srcPath.substring( pos ).toLowerCase();

        if ( !ext.contains( "png" ) && !ext.contains( "jpg" ) && !ext.contains( "jpeg" ) && !ext.contains( "gif" ) && !ext.contains( "bmp" ) )
        {
            return null;
        }

        String fileName = newFileName + ext;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream( srcPath );
            out = new FileOutputStream( new File( storageDir, fileName ) );
            // Copies in 300 KB chunks until read reports the end of the stream.
            byte[] buffer = new byte[ 300*1024 ];
            int read;
            while( ( read = in.read( buffer ) ) > 0 )
            {
                out.write( buffer, 0, read );
            }
            in.close();

            out.close();
        }
        catch ( IOException e ) {
            e.printStackTrace();
            return null;
        }
        finally {
            closeStream( in );
            closeStream( out );
        }
        return getMediaPath( fileName );
    }

    /**
     * Copies any file into the media folder and returns only the new file name, not a path, with
     * no extension check. srcPath must contain a dot, since the extension is cut at lastIndexOf.
     * It returns null on an I/O error.
     */
    public String putMedia( String newName, String srcPath )
    {
        if ( storageDir == null )
        {
            storageDir = getStorageDir( mContext );
        }

        String fileName = newName + srcPath.substring( srcPath.lastIndexOf( "." ) );
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream( srcPath );
            out = new FileOutputStream( new File( storageDir, fileName ) );
            byte[] buffer = new byte[ 300*1024 ];
            int read;
            while( ( read = in.read( buffer ) ) > 0 )
            {
                out.write( buffer, 0, read );
            }
            in.close();

            out.close();
        }
        catch ( IOException e ) {
            e.printStackTrace();
            return null;
        }
        finally {
            closeStream( in );
            closeStream( out );
        }
        return fileName;
    }

    /**
     * Returns the "_data" column of the first row for the URI, or null when the query gives no
     * cursor, no rows or throws, for example when the column is missing and getColumnIndexOrThrow
     * fails.
     */
    public static String getDataColumn( Context ctx, Uri uri, String selection, String[] selectionArgs )
    {
        String column = "_data";
        String[] projection = { column };
        try ( Cursor cursor = ctx.getContentResolver().query( uri, projection, selection, selectionArgs, null ) )
        {
            if ( cursor != null && cursor.moveToFirst() ) {
                int index = cursor.getColumnIndexOrThrow( column );
                return cursor.getString( index );
            }
            return null;
        }
        catch ( RuntimeException e )
        {
            return null;
        }
    }

    /**
     * Walks the volumes that getVolumeList returns by reflection and gives the path of the first
     * one whose removable flag equals getRemovable. It returns null when no volume matches or
     * reflection fails.
     */
    public static String getExternalStoragePath( Context ctx, boolean getRemovable )
    {
        StorageManager sm = (StorageManager) ctx.getSystemService( Context.STORAGE_SERVICE );
        try {
            final @SuppressLint ( "PrivateApi" ) Class<?> storageVolumeClazz = Class.forName( "android.os.storage.StorageVolume" );
            final @SuppressLint ( "PrivateApi" ) Method getVolumeList = sm.getClass().getMethod( "getVolumeList" );
            final Method getPath = storageVolumeClazz.getMethod( "getPath" );
            final Method isRemovable = storageVolumeClazz.getMethod( "isRemovable" );
            final Object result = getVolumeList.invoke( sm );
            final int length = Array.getLength( result );
            for ( int i = 0; i < length; i++ )
            {
                final Object storageVolumeElement = Array.get( result, i );
                final String path = (String) getPath.invoke( storageVolumeElement );
                final boolean removable = (Boolean) isRemovable.invoke( storageVolumeElement );
                if ( getRemovable == removable )
                {
                    return path;
                }
            }
        } catch ( ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Streams until read returns -1 and closes only the destination; the caller still owns and
     * must close inputStream. It returns false on null arguments or an I/O error, possibly leaving
     * a partial file.
     */
    public static boolean copyToFile( InputStream inputStream, File destFile )
    {
        if ( inputStream == null || destFile == null )
        {
            return false;
        }
        try ( OutputStream out = new FileOutputStream( destFile )) {
            byte[] buffer = new byte[ 4096 ];
            int bytesRead;
            while ( true ) {
                bytesRead = inputStream.read( buffer );
                if ( bytesRead < 0 )
                {
                    break;
                }
                out.write( buffer, 0, bytesRead );
            }
            return true;
        }
        catch ( IOException e ) {
            return false;
        }
    }

    /**
     * From Lollipop on, it opens a read-only descriptor and wraps it in AutoCloseInputStream, so
     * closing the stream also releases the descriptor, and it returns null if the resolver gives
     * no descriptor. The caller must close the returned stream.
     */
    public static FileInputStream getSourceStream( Context ctx, Uri uri ) throws FileNotFoundException
    {
        FileInputStream in;
        if ( VersionUtils.hasLollipop() )
        {
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor( uri, "r" );
            if ( pfd != null )
            {
                FileDescriptor sourceFileDescriptor = pfd.getFileDescriptor();
                in = new ParcelFileDescriptor.AutoCloseInputStream( pfd );
            }
            else
            {
                in = null;
            }
        }
        else
        {
            in = (FileInputStream) ctx.getContentResolver().openInputStream( uri );
        }
        return in;
    }
}
