/*
 * Base activity for the video screens. It auto-hides the action bar through one shared Handler,
 * and it pauses and highlights a long-pressed Viewport while its context menu is open. From that
 * menu the user can save or email a PNG snapshot of the view. It also clears stale temp folders
 * from the external cache, switches the status bar by orientation, starts the settings and alarm
 * screens, and picks a zoom animation from where a viewport sits on screen. The long-press flow
 * depends on call order. The listener from enableLongPressGesture sets the static
 * contextMenuTarget before onCreateContextMenu runs, and onContextMenuClosed later resets it
 * together with m_stoppedViewport.
 */
package com.obtetra.accmobile.library.video;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmListingActivity;
import com.obtetra.accmobile.library.common.Utility;
import com.obtetra.accmobile.library.settings.PreferenceBaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ACCVideoActivity extends ACCVideoPauseResumeActivity {
    /**
     * Age limit for temp folders in the external cache. freeSpaceIfNecessary turns it into
     * milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public static final float k_freeTempFilesOlderThanHours = 24f;

    public static final int k_viewportBackgroundColor = Color.BLACK;

    /**
     * Time the action bar stays up after being shown; hideActionBarWithDelay multiplies it to 5000
     * ms.
     */
    private final static float k_showActionBarSeconds = 5;
    /**
     * onPrepareOptionsMenu multiplies this to 10000 ms before closing the options menu.
     */
    private final static float k_optionMenuVisibleSeconds = 10;
    public final static float k_minDelayBetweenSingleClicks = 1;

    /**
     * Gallery file names are this prefix, a 14-digit yyyyMMddHHmmss stamp, then ".png".
     */
    private static final String kFilePrefixImageGalleryName = "videoImage";
    /**
     * Set true in onCreateContextMenu and false in onContextMenuClosed. onWindowFocusChanged reads
     * it to tell when the menu was dismissed.
     */
    private boolean contextMenuDisplayed = false;
    /**
     * Holds every delayed UI task. removeCallbacksAndMessages(null) drops all of them at once,
     * including a pending options-menu close.
     */
    private Handler m_handler = new Handler();
    /**
     * Queued by hideActionBarWithDelay. Each call queues another run, but extra runs do nothing
     * because hideActionBar checks isShowing.
     */
    private Runnable dismissActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideActionBar();
        }
    };
    /**
     * Toggles the action bar. When it shows the bar, showActionBar queues a new auto-hide.
     */
    private Runnable acitonBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar ab = getActionBar();
            if(ab == null) {
                return;
            }
            if(ab.isShowing()) {
                hideActionBar();
            } else {
                showActionBar();
            }
        }
    };
    /**
     * While true, hideActionBar leaves the action bar visible, so neither the timer nor a tap can
     * hide it.
     */
    protected boolean m_editMode = false;

    /**
     * The viewport paused for the open context menu; onContextMenuClosed restarts it. While it is
     * non-null, saveImageToFile captures the image's parent view and emailImage adds the
     * viewport's timestamp text.
     */
    private Viewport m_stoppedViewport = null;

    // Image of the viewport whose context menu is currently shown.
    public static ImageView contextMenuTarget;

    /**
     * Editable, empty or waiting viewports get no context menu, because the listener returns
     * before forwarding. For any other viewport it records the child with id image and then hands
     * over to the activity's onCreateContextMenu.
     */
    public void enableLongPressGesture(Viewport viewport, final Activity activity) {
        viewport.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (!(v instanceof Viewport)) {
                    return;
                }

                Viewport viewport = (Viewport) v;
                if (viewport.isEditable() == true || viewport.isEmpty() == true || viewport.isWaiting() == true) {
                    return;
                }

                // Set before forwarding so the highlight step and the save/email actions can find
                // the image.
                contextMenuTarget = (ImageView) v.findViewById(R.id.image);

                activity.onCreateContextMenu(menu, v, menuInfo);
            }
        });
    }

    /**
     * Clears the pending auto-hide first; without this, an old timer could hide the bar right
     * after the tap shows it.
     */
    protected void onSingleClick() {
        // Remove calls to fade the action bar.
        m_handler.removeCallbacksAndMessages(null);
        m_handler.post(acitonBarRunnable);
    }

    /** Shows the action bar and queues hiding it after a delay. */
    protected void showActionBar() {
        ActionBar ab = getActionBar();

        // Show the action bar.
        if(ab != null && !ab.isShowing()) {
            ab.show();
        }

        // Queue an event to hide it.
        hideActionBarWithDelay();
    }

    /** Hides the action bar unless in edit mode. */
    private void hideActionBar() {
        // Get the action bar.
        ActionBar ab = getActionBar();

        // Check if we are on edit mode.
        if(ab != null && ab.isShowing() && !m_editMode) {
            ab.hide();
        }
    }

	/** Tell the handler to dismiss the action bar in a set delay. */
	protected void hideActionBarWithDelay() {
		// Converts seconds to milliseconds, 5 * 1000 = 5000.
		m_handler.postDelayed(dismissActionBarRunnable, (long) (k_showActionBarSeconds * 1000));
	}

    /** Stops the handler from trying to fade the action bar. */
    protected void stopHideActionBar() {
        // Also cancels any queued options-menu close, because the whole handler queue is cleared.
        m_handler.removeCallbacksAndMessages(null);
    }

    /**
     * overridePendingTransition takes effect only when called right after finish, so the two calls
     * must stay in this order.
     */
    protected void exitActivityWithZoomOutAnimation() {
        this.finish();

        int enterAnimation = getZoomDownEnterAnimation();
        int exitAnimation = getZoomDownExitAnimation();
        overridePendingTransition(enterAnimation, exitAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops queued hides and menu closes from running while paused; onResume shows the bar
        // again and queues a fresh hide.
        m_handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showActionBar();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each prepare queues another close 10 s later. onSingleClick, onPause and
        // stopHideActionBar cancel it along with the rest of the queue.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeOptionsMenu();
            }
        }, (long) (k_optionMenuVisibleSeconds * 1000));
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A viewport that fills the 1x1 layout is paused but not highlighted.
        boolean viewportIs1x1LayoutForScreen = false;
        if(v instanceof Viewport) {
            Viewport viewport = (Viewport)v;
            // Returns before super and before inflating, so an editable viewport gets no menu
            // items.
            if (viewport.isEditable() == true) {
                return;
            }
            viewportIs1x1LayoutForScreen = viewport.is1x1();
            // Freezes the frame and stamps it; onContextMenuClosed undoes both with untimestamp
            // and start.
            viewport.stop();
            viewport.timestamp();
            m_stoppedViewport = viewport;
        }

        // Highlight the long-pressed image.
        if(!viewportIs1x1LayoutForScreen && contextMenuTarget != null) {
            contextMenuTarget.setBackgroundColor(Color.GRAY);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_context_menu, menu);

        contextMenuDisplayed = true;
    }

    /**
     * Can run twice for one menu: once from the framework and once from onWindowFocusChanged with
     * a null menu. The null checks make the second call do nothing.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        if(contextMenuTarget != null) {
            contextMenuTarget.setBackgroundColor(k_viewportBackgroundColor);
            contextMenuTarget = null;
        }

        contextMenuDisplayed = false;

        if(m_stoppedViewport != null) {
            m_stoppedViewport.untimestamp();
            m_stoppedViewport.start();
            m_stoppedViewport = null;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items other than save and email go to the superclass, which returns their result.
        boolean resultValue = true;

        if(item.getItemId() == R.id.saveImage) {
            saveImage(contextMenuTarget);
        } else if(item.getItemId() == R.id.emailImage) {
            emailImage(contextMenuTarget);
        } else {
            resultValue = super.onContextItemSelected(item);
        }

        return resultValue;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus while the context menu was shown means it has closed.
        if(hasFocus && contextMenuDisplayed) {
            this.onContextMenuClosed(null);
        }
    }

    /** Removes the fullscreen flag from the window. */
    protected void showStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Sets the fullscreen flag on the window. */
    protected void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Only landscape hides the status bar; portrait and every other orientation value show it.
     */
    protected void updateStatusBarVisibilityForOrientation(Configuration newConfig) {
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideStatusBar();
        } else {
            showStatusBar();
        }
    }

    /** Saves the image to the basic storage location. */
    void saveImage(ImageView image) {
        // savedImageFile returns null when storage is not writable. saveImageToFile then returns
        // false, so no OK toast appears.
        if(saveImageToFile(image, savedImageFile(this))) {
            showCenteredToast(this, getResources().getString(R.string.OK));
        }
    }

    /**
     * Checks only the direct subfolders of path, comparing each one's lastModified with the
     * cutoff; plain files at the top level are kept. The count is returned, but
     * freeSpaceIfNecessary does not use it.
     */
    private static int removeDirectoriesInPathOlderThanDate(File path, Date olderThanDate) {
        int directoriesRemoved = 0;
        File[] files = path.listFiles();
        for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
            if(files[fileIndex].isDirectory()== true) {
                if(files[fileIndex].lastModified() < olderThanDate.getTime()) {
                    deleteRecursive(files[fileIndex]);
                    directoriesRemoved += 1;
                }
            }
        }
        return directoriesRemoved;
    }

    public static void freeCachedFilesIfNecessary(Context context) {
        if(checkExternalStorage(context)) {
            ACCVideoActivity.freeSpaceIfNecessary(context.getExternalCacheDir());
        }
    }

    private static void freeSpaceIfNecessary(File cacheStorageLocation) {
        Date currentDate = new Date();
        // Cutoff is now minus 86,400,000 ms, so only folders last modified more than a day ago are
        // removed.
        Date olderThanDate = new Date(currentDate.getTime() - (long)(k_freeTempFilesOlderThanHours * 60*60*1000));
        removeDirectoriesInPathOlderThanDate(cacheStorageLocation, olderThanDate);
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete cannot remove a
     * folder that still has entries.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Only MEDIA_MOUNTED counts as writable. Other states show a toast here, so callers just
     * return null or do nothing.
     */
    private static boolean checkExternalStorage(Context context) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            Toast.makeText(context, "Check external storage (access is read-only)", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can or cannot write
            Toast.makeText(context, "Check external storage", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Each call makes a new subfolder of the external cache, named with a 14-digit timestamp.
     * These subfolders are what freeSpaceIfNecessary removes once they are older than 24 hours.
     * Two calls in the same second resolve to the same folder and file name.
     */
    public static File tempImageFile(Context context) {
       if(!checkExternalStorage(context)) {
            return null;
       }

       File publicPath = context.getExternalCacheDir();

       // See if we can clear some space.
       freeSpaceIfNecessary(publicPath);

       Date date = new Date();
       SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
       String dateText = dateFormat.format(date);

       publicPath = new File(publicPath, dateText);
       publicPath.mkdirs();

       // File name is the AppName string, a space, the Event string and ".png".
       return new File(publicPath, getFilePrefixImageEmailName(context) + ".png");
    }

    /**
     * Builds Pictures/<AppName>/videoImage<stamp>.png under public external storage and creates
     * the folder. It asks the media scanner to index the path so the image appears in the gallery.
     */
    public static File savedImageFile(final Context context) {
        if(!checkExternalStorage(context)) {
            return null;
        }

        File publicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File publicPathApplication = new File(publicPath, context.getString(R.string.AppName));
        publicPathApplication.mkdirs();

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String dateText = dateFormat.format(date);

        File fileToSave = new File(publicPathApplication, kFilePrefixImageGalleryName + dateText + ".png");
        // Let the media scanner pick up the new file so it shows in the gallery.
        MediaScannerConnection.scanFile(context, new String[]{fileToSave.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        // From Android 4.4 on, only the system may send the media-mounted broadcast.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // Before Android 4.4, a media-mounted broadcast on the folder is also
                            // sent after scanning.
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(publicPathApplication)));
                        }
                    }
                });

        return fileToSave;
    }

    /** Saves the image to the outputFile. */
     private boolean saveImageToFile(View image, File outputFile) {
        FileOutputStream imageFile = null;
        boolean savedImage = false;
        if(image == null || outputFile == null) {
            return savedImage;
        }

        try {
            imageFile = new FileOutputStream(outputFile);

            View toSave = image;
            ViewGroup parentGroup = null;
            Drawable savedDrawable;

            // With a paused viewport, the parent group is captured instead of the bare image, so
            // the saved picture covers the image's parent view.
            if(m_stoppedViewport != null && toSave.getParent() instanceof ViewGroup) {
                parentGroup = (ViewGroup)toSave.getParent();
            }

            if(parentGroup != null) {
                savedDrawable = parentGroup.getBackground();
                // Temporarily swaps the gray highlight for the viewport background so it does not
                // show in the saved picture; the old drawable is restored further down.
                parentGroup.setBackgroundColor(k_viewportBackgroundColor); // Clear the long-press highlight, if present.
                toSave = parentGroup;
            } else {
                savedDrawable = toSave.getBackground();
                toSave.setBackgroundColor(Color.TRANSPARENT); // Clear the long-press highlight, if present.
            }

            // The cache is enabled only for this capture and disabled again after the file is
            // written.
            toSave.setDrawingCacheEnabled(true);
            toSave.buildDrawingCache(true); // true scales to the device density
            Bitmap bmp = toSave.getDrawingCache();
            if(bmp == null) {
                savedImage = false;
            } else {
                // PNG is lossless, so Bitmap.compress ignores the quality value 0 here.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, imageFile);
                savedImage = true;
            }
            imageFile.close();
            toSave.setDrawingCacheEnabled(false);

            Utility.setBackgroundDrawableWithRespectToAndroidVersion(toSave, savedDrawable);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "Check external storage (e.g. SD Card)", Toast.LENGTH_SHORT).show();
            savedImage = false;
        } catch (IOException e) {
            e.printStackTrace();
            //TODO notify user.
            savedImage = false;
        }

        return savedImage;
    }

    /**
     * Builds a share intent with the Event subject and, for a paused viewport, its timestamp as
     * body text. The image goes to a temp cache file and is attached as a stream. setType replaces
     * any earlier type, so the intent ends up as image/png. If saving fails, it returns without
     * showing a chooser.
     */
    void emailImage(ImageView image) {
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.Event));
		if(m_stoppedViewport != null) {
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + m_stoppedViewport.getTimestamp());
		}
		sendIntent.setType("image/png");

        File f = tempImageFile(this);
        if (!saveImageToFile(image, f)) {
            return;
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

        try {
            // Wrapped in a chooser. If no app can handle the intent, ActivityNotFoundException is
            // caught and a toast is shown.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.ShareImage)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Email not configured.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Before opening general settings, clears the selected viewport, records this activity's class
     * as the last video class and sets the launched-settings flag on MainController.
     */
    public void showSettings() {
        MainController.getInstance().setSelectedViewport(null);
        MainController.getInstance().setLastVideoClass(getClass());
        MainController.getInstance().setLaunchedSettings(true);
        Intent intent = new Intent(this, PreferenceBaseActivity.class);
        intent.putExtra("ShouldLaunchPreferenceFragment", PreferenceBaseActivity.k_preferenceFragmentGeneralSettings);
        startActivity(intent);
    }

    public void showSavedViews() {
        Intent intent = new Intent(this, PreferenceBaseActivity.class);
        intent.putExtra("ShouldLaunchPreferenceFragment", PreferenceBaseActivity.k_preferenceFragmentSavedViews);
        startActivity(intent);
    }

    /**
     * Opens the alarm list only when MainController reports an open session; otherwise it falls
     * back to general settings.
     */
    public void showAlarms() {
        if(MainController.getInstance().doesHaveAnyOpenSessions()) {
            Intent intent = new Intent(this, AlarmListingActivity.class);
            intent.putExtra("ShouldLaunchFragmentType", AlarmListingActivity.k_alarmListingFragmentTag);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PreferenceBaseActivity.class);
            intent.putExtra("ShouldLaunchPreferenceFragment", PreferenceBaseActivity.k_preferenceFragmentGeneralSettings);
            startActivity(intent);
        }
    }

    /**
     * The View argument is ignored; the method only finishes the activity.
     */
    public void done(View v) {
        this.finish();
    }

    /** If long press is in progress, then this method returns true, and if not, then false will
	 * be returned.
	 * @return Returns true if long press is in progress, and if not, then false will
	 * be returned.
	 */
	public static boolean isPerformingLongPress() {
		// Static, so it is shared by every instance. It turns true when the listener sets
		// contextMenuTarget and false after onContextMenuClosed.
		return contextMenuTarget != null;
	}

	private static final String getFilePrefixImageEmailName(Context context) {
        return context.getString(R.string.AppName) + " " + context.getString(R.string.Event);
	}

    /**
     * Both deltas must be 4 or less, inclusive, which forms a square, not a circle. For example,
     * deltas (3,4) count as near and (5,0) do not.
     */
    private static boolean nearbyPointDeltas(float xd, float yd) {
        if(xd <= 4 && yd <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Both overloads take absolute differences per axis and pass them to nearbyPointDeltas.
     */
    public static boolean isPointNearPoint(Point pt1, Point pt2) {
        return isPointNearPoint(pt1, pt2.x, pt2.y);
    }

    public static boolean isPointNearPoint(Point pt1, int x, int y) {
        float xd = Math.abs(pt1.x - x);
        float yd = Math.abs(pt1.y - y);
        return nearbyPointDeltas(xd, yd);
    }

    public static boolean isPointNearPointF(PointF pt1, float x, float y) {
        float xd = Math.abs(pt1.x - x);
        float yd = Math.abs(pt1.y - y);
        return nearbyPointDeltas(xd, yd);
    }

    /**
     * Layout 2 splits the screen into left and right halves. Other layouts use a 3x3 grid on the
     * rect's center, using integer division. Example on a 1080x1920 screen: center (200,1700) has
     * 200 < 360, so left, and 1700 > 1280, so bottom, giving zoom_up_enter_left_bottom. Center
     * (540,960) falls in the middle cell and keeps zoom_up_enter.
     */
    protected int getZoomUpEnterAnimation(Rect boundingRect, int viewportLayout) {

        // Fall back to a fade before Android 3.0.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return android.R.anim.fade_in;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        int enterAnimation;

        if(viewportLayout == 2) {
            if(boundingRect.centerX() < screenWidth/2) {
                enterAnimation = R.anim.zoom_up_enter_left;
            } else {
                enterAnimation = R.anim.zoom_up_enter_right;
            }
            return enterAnimation;
        }

        enterAnimation = R.anim.zoom_up_enter;
        if(boundingRect.centerX() < screenWidth/3) {
            enterAnimation = R.anim.zoom_up_enter_left;
            if(boundingRect.centerY() < screenHeight/3) {
                enterAnimation = R.anim.zoom_up_enter_left_top;
            } else if(boundingRect.centerY() > (2*screenHeight)/3) {
                enterAnimation = R.anim.zoom_up_enter_left_bottom;
            }
        } else if(boundingRect.centerX() > (2*screenWidth)/3) {
            enterAnimation = R.anim.zoom_up_enter_right;
            if(boundingRect.centerY() < screenHeight/3) {
                enterAnimation = R.anim.zoom_up_enter_right_top;
            } else if(boundingRect.centerY() > (2*screenHeight)/3) {
                enterAnimation = R.anim.zoom_up_enter_right_bottom;
            }
        } else {
            if(boundingRect.centerY() < screenHeight/3) {
                enterAnimation = R.anim.zoom_up_enter_top;
            } else if(boundingRect.centerY() > (2*screenHeight)/3) {
                enterAnimation = R.anim.zoom_up_enter_bottom;
            }
        }
        return enterAnimation;

    }

    /**
     * Uses the same halves and 3x3 grid as getZoomUpEnterAnimation, but with the exit resources,
     * so a matching enter and exit pair is chosen for the same rect.
     */
    protected int getZoomUpExitAnimation(Rect boundingRect, int viewportLayout) {

        // Fall back to a fade before Android 3.0.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return android.R.anim.fade_out;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        int exitAnimation;

        if(viewportLayout == 2) {
            if(boundingRect.centerX() < screenWidth/2) {
                exitAnimation = R.anim.zoom_up_exit_left;
            } else {
                exitAnimation = R.anim.zoom_up_exit_right;
            }
            return exitAnimation;
        }

        exitAnimation = R.anim.zoom_up_exit;
        if(boundingRect.centerX() < screenWidth/3) {
            exitAnimation = R.anim.zoom_up_exit_left;
            if(boundingRect.centerY() < screenHeight/3) {
                exitAnimation = R.anim.zoom_up_exit_left_top;
            } else if(boundingRect.centerY() > (2*screenHeight)/3) {
                exitAnimation = R.anim.zoom_up_exit_left_bottom;
            }
        } else if(boundingRect.centerX() > (2*screenWidth)/3) {
            exitAnimation = R.anim.zoom_up_exit_right;
            if(boundingRect.centerY() < screenHeight/3) {
                exitAnimation = R.anim.zoom_up_exit_right_top;
            } else if(boundingRect.centerY() > (2*screenHeight)/3) {
                exitAnimation = R.anim.zoom_up_exit_right_bottom;
            }
        } else {
            if(boundingRect.centerY() < screenHeight/3) {
                exitAnimation = R.anim.zoom_up_exit_top;
            } else if(boundingRect.centerY() > (2*screenHeight)/3) {
                exitAnimation = R.anim.zoom_up_exit_bottom;
            }
        }
        return exitAnimation;

    }

    /**
     * Zoom-down animations do not depend on position, unlike the zoom-up ones; before Honeycomb
     * both fall back to fades.
     */
    protected int getZoomDownEnterAnimation() {

        // Fall back to a fade before Android 3.0.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return android.R.anim.fade_in;
        }

        return R.anim.zoom_down_enter;
    }

    protected int getZoomDownExitAnimation() {

        // Fall back to a fade before Android 3.0.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return android.R.anim.fade_out;
        }

        return R.anim.zoom_down_exit;
    }

    /**
     * Centers the text when the toast's view is a LinearLayout. If getView returns null or another
     * type, the toast is shown with its default layout.
     */
    public static void showCenteredToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        View toastView = toast.getView();
        if (toastView != null && toastView instanceof LinearLayout) {
            LinearLayout group = (LinearLayout) toastView;
            group.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        toast.show();
    }
}
