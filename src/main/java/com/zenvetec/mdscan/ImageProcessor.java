package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.galdatec.ImageSDK.ImageSDK;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Processing pipeline for document pages: corner detection, perspective crop
 * and image enhancement.
 *
 * <p><b>Threading model:</b>
 * <ul>
 *   <li>Batch mode ({@link #start}) — spawns N worker threads (N = processor count
 *       minus one, between 1 and 4) that loop over the selected pages of the
 *       {@link Document}, running crop → enhance → save for each page.
 *   <li>Single mode ({@link #startSingle}) — processes the current page in a
 *       single background thread.
 * </ul>
 *
 * <p><b>Shutdown:</b> {@link #cancelled} is checked between pages.
 * {@link #stateLock} guards state writes and page selection.
 */
public class ImageProcessor {

  /**
   * Processing state for the image pipeline.
   */
  public enum ProcessState {
    STATE_NO,              // no processing done
    STATE_CALCBOUNDS,      // corner detection done
    STATE_CROP,            // perspective transform applied
    STATE_IMGPROC,
    STATE_PROCESSED,       // processing finished
    STATE_ERROR            // processing failed
  }

  /**
   * Processing operation to perform on each page.
   */
  public enum ProcessType {
    PROCESS_CALCBOUNDS,
    PROCESS_CROP,
    PROCESS_BW,
    PROCESS_BW_SW,
    PROCESS_MAG_PAGE,        // magazine mode
    PROCESS_WHITE_BOARD_COL, // whiteboard color
    PROCESS_WHITE_BOARD_BLACK,// whiteboard black
    PROCESS_SPY,             // spy mode
    PROCESS_BUSINES_CARD,    // business card
    PROCESS_RECEIPT,         // receipt
    PROCESS_ID,              // ID card
    PROCESS_STREET_SHOT      // street shot
  }

  /**
   * Callback interface for when processing finishes.
   */
  public interface ProcessListener {
    /** Called when a single-page processing has finished. */
    void onSingleDone(ProcessState state);
    /** Called when a batch processing has finished (all pages done). */
    void onBatchDone(ProcessState state);
  }

  // --- Batch control fields ---
  private int processedCount;   // number of pages processed so far in current batch
  private boolean batchMode;    // true = batch mode, false = single-page mode
  private int pageLimit;        // page limit of the batch (-1 = use BatchController.batchCount)

  // --- State machine fields ---
  // `state` is the current processing stage, `lastState` is the last observed state
  // (for detecting changes in the timer). `state` is protected by `stateLock`.
  private ProcessState state;
  private ProcessState lastState;
  private Object stateLock = new Object();  // guards state + Document selection atomicity

  // --- Batch control fields ---
  // `cancelled`: set by the Cancel button and at the end of a batch; stops the worker threads.
  // `progressValue`: last seen processedCount, synced to UI thread.
  // `stopOnEmpty`: if true, worker threads exit when no pending pages remain.
  // `handler`: Android Handler posted to UI thread from the timer.
  // `timer`: periodic TimerTask for batch progress + single-page state polling.
  // `progressDialog`: the ProgressDialog shown during processing (null when done).
  private boolean cancelled;
  private int progressValue;
  private boolean stopOnEmpty;
  private Handler handler = null;
  private Timer timer = null;
  private ProgressDialog progressDialog = null;
  private ProcessListener listener = null;
  private Object auxLock = new Object();

  /** Constructor. Initial state is STATE_NO. */
  public ImageProcessor() {
    // pageLimit -1 makes showBatchProgress fall back to BatchController.batchCount.
    state = lastState = ProcessState.STATE_NO;
    pageLimit = -1;
  }

  /**
   * Returns true for the process types whose saved result marks the page
   * with {@code setModified(true)}; all other types mark it with
   * {@code setModified(false)}.
   */
  static boolean isEnhanceType(ProcessType t) {
    switch (t) {
      case PROCESS_BW:
      case PROCESS_BW_SW:
      case PROCESS_WHITE_BOARD_BLACK:
      case PROCESS_BUSINES_CARD:
      case PROCESS_RECEIPT:
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns the number of pages currently selected for processing.
   * Thread-safe: acquires stateLock.
   */
  private int getPendingCount() {
    // Pages leave the selection as soon as a worker claims them, so this can reach 0 while the
    // last pages are still being processed.
    synchronized (stateLock) {
      return Document.getInstance().countSelected();
    }
  }

  /**
   * Converts a processing mode number to the corresponding ProcessType.
   */
  static ProcessType toProcessType(int mode) {
    // Mode 3 and any unknown value both give PROCESS_MAG_PAGE. No mode number yields
    // PROCESS_CALCBOUNDS.
    switch (mode) {
      case 0:                                                 return ProcessType.PROCESS_CROP;
      case 1:                                                 return ProcessType.PROCESS_BW;
      case 2:                                                 return ProcessType.PROCESS_BW_SW;
      case 3:                                                 return ProcessType.PROCESS_MAG_PAGE;
      case 4:                                                 return ProcessType.PROCESS_WHITE_BOARD_COL;
      case 5:                                                 return ProcessType.PROCESS_WHITE_BOARD_BLACK;
      case 6:                                                 return ProcessType.PROCESS_SPY;
      case 7:                                                 return ProcessType.PROCESS_BUSINES_CARD;
      case 8:                                                 return ProcessType.PROCESS_RECEIPT;
      case 9:                                                 return ProcessType.PROCESS_ID;
      case 10:                                                return ProcessType.PROCESS_STREET_SHOT;
      default:                                                return ProcessType.PROCESS_MAG_PAGE;
    }
  }

  /** Performs the actual per-page processing: crop, corner detection, and image enhancement. */
  private void processPage(Context context, ScanPage page, int imageSize, int imageQuality,
      ProcessType procType, boolean performCrop, boolean autoDetectBounds, float avgAspectRatio) {
    try {
      Bitmap shot = page.getShotBitmap(context, false);
      // A page without a shot bitmap ends here as STATE_ERROR.
      if (shot == null) {
        setState(ProcessState.STATE_ERROR);
        return;
      }
      // Cleared first so that a page whose processing throws is left unmarked.
      page.setModified(false);

      int w = shot.getWidth();
      int h = shot.getHeight();
      ImageSDK isdk = new ImageSDK(w, h);

        // Detect the page corners for a bounds request or when the caller asks for it.
        if (procType == ProcessType.PROCESS_CALCBOUNDS || autoDetectBounds) {
          // Filled by detectBounds with corners in the 0..10000 range per axis, whatever the
          // shot's pixel size.
          Point[] bounds = new Point[4];
          detectBounds(isdk, shot, bounds);
          page.setCorners(bounds);
          setState(ProcessState.STATE_CALCBOUNDS);
        }

        Bitmap bmp = shot;
        // Cropping runs for a CROP request or whenever performCrop is set, so the enhancement
        // types can crop first and then work on the cropped bitmap.
        if (procType == ProcessType.PROCESS_CROP || performCrop) {
          PageTransform pageTransform = new PageTransform(imageSize, shot, page.getCorners(),
              avgAspectRatio);
          bmp = pageTransform.transform();
          // The transform may return the same bitmap. Only a new one lets the shot be recycled
          // here.
          if (bmp != shot)
              shot.recycle();
          // For a plain crop this save is final and the page data is written. For other types the
          // cropped bitmap is saved here and again below, after the type-specific step.
          page.saveBitmap(context, bmp, imageQuality, procType == ProcessType.PROCESS_CROP, procType == ProcessType.PROCESS_CROP);
          if (procType == ProcessType.PROCESS_CROP) {
            page.savePageData();
          }
          setState(ProcessState.STATE_CROP);
        }

      // specific image processing
        switch (procType) {
        // No case replaces bmp, and the same bitmap is saved afterwards. CROP and CALCBOUNDS have
        // no case and leave bmp as it is.
        case PROCESS_BW: isdk.c(bmp); break;
        case PROCESS_BW_SW: {
          isdk.c(bmp);
          isdk.f(bmp, 125);
          break;
        }
        case PROCESS_MAG_PAGE: isdk.h(bmp, 20, 0); isdk.d(bmp, 5, 50); break;
        case PROCESS_WHITE_BOARD_COL: {
          isdk.g(bmp);
          break;
        }
        case PROCESS_WHITE_BOARD_BLACK: {
          isdk.l(bmp);
          break;
        }
        case PROCESS_SPY: {
          isdk.n(bmp);
          break;
        }
        case PROCESS_BUSINES_CARD: isdk.d(bmp, 10, 100); break;
        case PROCESS_RECEIPT: isdk.m(bmp); break;
        case PROCESS_ID: isdk.d(bmp, 10, 5); isdk.f(bmp, 125); break;
        case PROCESS_STREET_SHOT: isdk.d(bmp, 10, 30); break;
      }

        // CROP was already saved above and CALCBOUNDS only updates corners, so neither saves here.
        if (procType != ProcessType.PROCESS_CROP && procType != ProcessType.PROCESS_CALCBOUNDS) {
          if (isEnhanceType(procType))
            page.setModified(true);
          else
            page.setModified(false);
          page.saveBitmap(context, bmp, imageQuality, true, true);
          page.savePageData();
        }

        // bmp is now the only bitmap left, because shot was either recycled or is bmp itself.
        bmp.recycle();
        // Collect, run pending finalizers, then collect again so that memory released by
        // finalizers is reclaimed before the next page.
        System.gc();
        System.runFinalization();
        System.gc();

        setState(ProcessState.STATE_PROCESSED);
    } catch (Throwable e) {
      setState(ProcessState.STATE_ERROR);
    }
  }

  /**
   * Shows a progress dialog and starts a timer to poll for batch completion.
   * <p>
   * Makes the worker threads stop once no pending pages remain, then creates a
   * {@link ProgressDialog} with determinate progress (0 → page limit, or
   * {@link BatchController#batchCount} when no limit is set).
   * A repeating {@link Timer} task checks {@link #getPendingCount()} every 1 second
   * and updates {@link #progressValue} when {@link #processedCount} changes.
   * A {@link Handler} posted from the timer task updates the dialog's progress
   * on the UI thread.
   * <p>
   * <b>Dismissal:</b> when the processed count reaches the limit or Cancel is pressed, the timer and
   * dialog are dismissed, {@link #notifyBatchDone()} is called, and the document
   * is saved.
   */
  private void showBatchProgress(final Context context) {
    // Forced on whatever start was given: once progress is shown, workers leave as soon as nothing
    // is pending.
    stopOnEmpty = true;
    final int count = (pageLimit != -1) ? pageLimit : BatchController.batchCount;
    // The pages may already be finished at this point. Then no dialog or timer is created.
    if (processedCount >= count) {
      // all pages already processed
      notifyBatchDone();
      return;
    }
    AppConfig.ensureProjectsFolder((Activity) context);
    // onStop clears the field so that the handler never touches a stopped dialog.
    progressDialog = new ProgressDialog(context) {
      @Override
      public void onStop() {
        progressDialog = null;
        super.onStop();
      }
    };
    progressDialog.setMax(count);
    progressDialog.setMessage(context.getString(R.string.processing));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setProgress(0);
    // Back cannot dismiss it. Only the Cancel button stops the batch.
    progressDialog.setCancelable(false);
    String cancelLabel = context.getString(android.R.string.cancel);  // translated "Cancel"
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Workers check this only between pages, so a page in progress is still finished and
            // counted.
            cancelled = true;
            if (handler != null)
              handler.sendEmptyMessage(0);
          }
        });
    progressDialog.show();
    // processedCount is written by the workers under stateLock.
    synchronized (stateLock) {
      progressValue = processedCount;
    }

    // The handler runs on the UI thread (created on UI thread), so it can
    // safely update the ProgressDialog progress indicator.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Completion is judged by processedCount or a cancel, not by the pending count, because
        // pages leave the selection before they are done.
        if (processedCount >= count || cancelled) {
          try {
            if (progressDialog != null)
              progressDialog.dismiss();
          } catch (Throwable e) {
            // nothing
          }
          Utils.clearCache((Activity) context);
          // Cancelling the timer and nulling handler stop further messages. Setting cancelled also
          // ends any worker still looping.
          timer.cancel();
          progressDialog = null;
          handler = null;
          cancelled = true;
          notifyBatchDone();
          Document.getInstance().saveInBackground(context);
        }
        // After completion progressDialog is null, so this update is skipped.
        try {
          if (progressDialog != null)
            progressDialog.setProgress(progressValue);
        } catch (Throwable e) {
          // nothing
        }
      }
    };
    timer = new Timer();
    TimerTask scanTask = new TimerTask() {
      public void run() {
        // With an empty selection the handler runs every second, so completion is rechecked even
        // when the count has not changed since the last tick.
        if (getPendingCount() == 0 && handler != null)
          handler.sendEmptyMessage(0);
        boolean needupdate = false;
        synchronized (stateLock) {
          if (progressValue != processedCount) {
            progressValue = processedCount;
            needupdate = true;
          }
        }
        if (needupdate && handler != null)
          handler.sendEmptyMessage(0);
      }
    };
    // First run at once, then every 1000 ms.
    timer.schedule(scanTask, 0, 1000);
  }

  /**
   * Shows a progress dialog for single-page processing.
   * <p>
   * Creates an indeterminate "busy" {@link ProgressDialog}. A repeating
   * {@link Timer} task polls {@link #state} every 100ms and signals the handler
   * when state changes. The handler is posted from the timer task (background
   * thread) but {@code handleMessage} runs on the UI thread.
   */
  private void showSingleProgress(final Context context) {
    // A fast page may finish before progress is requested. In that case report at once and show no
    // dialog.
    ProcessState cur_state = getState();
    if (cur_state == ProcessState.STATE_PROCESSED || cur_state == ProcessState.STATE_ERROR) {
      notifySingleDone();
      return;
    }
    // Indeterminate and not cancelable.
    progressDialog = ProgressDialog.show(context, "", context.getString(R.string.processing), true);
    // The handler runs on the UI thread, so it can safely dismiss the dialog.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (getState() == ProcessState.STATE_PROCESSED || getState() == ProcessState.STATE_ERROR) {
          try {
            progressDialog.dismiss();
          } catch (Throwable e) {
            // nothing
          }
          progressDialog = null;
          handler = null;
          timer.cancel();
        }
        // Called on every observed change, including CALCBOUNDS and CROP. Listeners therefore
        // receive intermediate states and must check for PROCESSED or ERROR.
        notifySingleDone();
      }
    };
    timer = new Timer();
    TimerTask scanTask = new TimerTask() {
      public void run() {
        // Polled every 100 ms. Several changes between two polls are seen only as the latest one.
        if (lastState != getState()) {
          if (handler != null)
            handler.sendEmptyMessage(0);
          lastState = state;
        }
      }
    };
    timer.schedule(scanTask, 0, 100);
  }

  /**
   * Runs corner detection on a bitmap, storing the result as 4 corner points.
   * <p>
   * Downscales the image to max 640px on its longest edge before passing it to
   * the corner detection, then converts the 8 detected coordinates to the
   * 0..10000 range per axis.
   */
  private void detectBounds(ImageSDK isdk, Bitmap shot, Point[] bounds) {

      int w = shot.getWidth();
      int h = shot.getHeight();
      Bitmap binput = shot;
      // Scale so the longer edge becomes 640 px. For example, 3264x2448 gives k≈0.196 and 640x480.
      // Images with k >= 1 are used unscaled.
      float k = 640.0f / Math.max(w, h);
        if (k >= 1.0f || (shot =
            Bitmap.createScaledBitmap(binput, (int)(k * w), (int)(k * h), false)) == null) {
          shot = binput;
        } else {
          // Normalisation must use the size of the bitmap the detector actually saw.
          w = shot.getWidth();
          h = shot.getHeight();
        }

      int[] vp = new int[8];
      // vp receives four x,y pairs in pixels of the bitmap passed in.
      isdk.j(shot, vp, 0);
      if (shot != binput)
        shot.recycle();

      // x*10000/w maps pixels to 0..10000. Adding w/2 rounds to the nearest value, and subtracting
      // it shifts the result about half a unit down. For example, w=640 and x=320 give
      // (3200000+320)/640 = 5000. The third and fourth detected points go to bounds[3] and
      // bounds[2], in that swapped order.
      bounds[0] = new Point((vp[0] * 10000 + w / 2) / w, (vp[1] * 10000 + h / 2) / h);
      bounds[1] = new Point((vp[2] * 10000 - w / 2) / w, (vp[3] * 10000 + h / 2) / h);
      bounds[3] = new Point((vp[4] * 10000 - w / 2) / w, (vp[5] * 10000 - h / 2) / h);
      bounds[2] = new Point((vp[6] * 10000 + w / 2) / w, (vp[7] * 10000 - h / 2) / h);
  }

  /**
   * Computes the aspect ratio to use for the given mode from the selected pages
   * (and the paper size for FROM_PAPER); returns -1 for INDIVIDUAL.
   */
  private float computeScale(Context context, ProcessMode processMode) {
    float avgAspectRatio = -1;
    switch (processMode) {
      case FROM_PAPER: {
        PageTransform pt = new PageTransform();
        pt.reset();
        for (ScanPage page : (ArrayList<ScanPage>) Document.getInstance().getSelectedPages()) {
          pt.addPage(page);
        }
        avgAspectRatio = pt.getAspectRatio();
        float[] f = new float[2];
        Preferences.getPaperSize(context, f);
        // The paper ratio is flipped to match the pages' orientation. For example, 210x297 gives
        // 0.707, which becomes 1.414 when the pages average above 1.
        float aspectRatio = f[0] / f[1];
        if (avgAspectRatio < 1.0f) {
          if (aspectRatio > 1.0f) aspectRatio = 1.0f / aspectRatio;
        } else {
          if (aspectRatio < 1.0f) aspectRatio = 1.0f / aspectRatio;
        }
        // Only the paper ratio is kept. The pages' average served only to pick the orientation.
        avgAspectRatio = aspectRatio;
        break;
      }
      case BEST: {
        PageTransform pt = new PageTransform();
        pt.reset();
        for (ScanPage page : (ArrayList<ScanPage>) Document.getInstance().getSelectedPages()) {
          pt.addPage(page);
        }
        avgAspectRatio = pt.getAspectRatio();
        break;
      }
    }
    return avgAspectRatio;
  }

  /** Notifies the listener that a single-page processing has finished. */
  private void notifySingleDone() {
    final ProcessListener l = listener;
    // Only the callback matching the current mode fires. The listener is read once into a local.
    if (l != null && !batchMode) l.onSingleDone(state);
  }

  /** Notifies the listener that a batch processing has finished. */
  private void notifyBatchDone() {
    final ProcessListener l = listener;
    if (l != null && batchMode) l.onBatchDone(state);
  }

  /**
   * Atomically takes the next selected page and clears its flag.
   * <p>
   * Uses {@link #stateLock} to ensure that only one worker thread claims each
   * page, preventing duplicates.
   *
   * @return the next pending {@link Page}, or {@code null} if none remain
   */
  private ScanPage takeNextPage() {
    // Selecting and clearing under one lock keeps getPendingCount consistent with the claimed
    // pages.
    synchronized (stateLock) {
      ScanPage page = Document.getInstance().getSelectedPage();
      if (page != null)
        page.setFlag(false);
      return page;
    }
  }

  /**
   * Returns the current processing state, synchronized for thread safety.
   */
  public ProcessState getState() {
    synchronized (stateLock) { return state; }
  }

  /**
   * Sets the current processing state, synchronized for thread safety.
   */
  public void setState(ProcessState s) {
    synchronized (stateLock) { state = s; }
  }

  /**
   * Registers the context as listener if it implements {@link ProcessListener}
   * and shows the batch or single-page progress.
   */
  public void showProgress(Context context) {
    // batchMode is set by start or startSingle, so one of them must run before this.
    if (context instanceof ProcessListener)
      listener = (ProcessListener) context;
    else
      listener = null;

    if (batchMode)
      showBatchProgress(context);
    else
      showSingleProgress(context);
  }

  /**
   * Starts batch processing.
   *
   * <p><b>Thread management:</b>
   * <ul>
   *   <li>Detects available CPUs via {@link AppConfig#getProcessorCount()},
   *       caps to 1-4 threads (leaves one core for UI).
   *   <li>Spawns {@code threadCount} worker threads, each looping:
   *       {@link #takeNextPage()} → {@link #processPage} → repeat.
   *   <li>When no page is pending, a thread either exits the loop
   *       ({@link #stopOnEmpty} set) or sleeps 500ms.
   * </ul>
   *
   * <p><b>Aspect ratio:</b> pre-computed from the selected pages and the paper
   * size before threads start and passed to each page.
   *
   * <p><b>Exception handling:</b> each worker thread sets
   * {@link #setState(ProcessState) ERROR} on uncaught exception.
   *
   * @param context       activity context for bitmap operations
   * @param stopOnEmpty   if true, thread exits when no pending pages remain
   * @param pageLimit     number of pages of the batch, -1 to use the batch count
   * @param processMode   how the aspect ratio for the crop is determined
   */
  public void start(final Context context, boolean stopOnEmpty, int pageLimit, ProcessMode processMode) {
    batchMode = true;
    this.pageLimit = pageLimit;
    processedCount = 0;
    // Reset because the end of the previous batch leaves cancelled set to true.
    cancelled = false;
    this.stopOnEmpty = stopOnEmpty;
    // one core is reserved for UI thread
    int threadCount = Math.min(4, Math.max(1, AppConfig.getProcessorCount() - 1));
    state = lastState = ProcessState.STATE_NO;
    final int imageSize = Preferences.getImageSize(context);
    final int imageQuality = Preferences.getQuality(context);
    // Computed once on the calling thread, before the workers consume the page selection it reads.
    final float avgAspectRatio = computeScale(context, processMode);

    for (int i = 0; i < threadCount; i++) {
      Thread t = new Thread() {
        Object one = new Object();

        public void run() {
          setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
              setState(ProcessState.STATE_ERROR);
            }
          });

          // cancelled is only checked between pages.
          while (!cancelled) {
            ScanPage page = takeNextPage();
            if (page != null) {
              processPage(context, page, imageSize, imageQuality,
                  toProcessType(page.getWidth()),
                  page.getHeight() != 0, page.getHeight() == 1, avgAspectRatio);
              // Counted even when processPage failed or skipped the page, so the batch still
              // reaches its limit.
              synchronized (stateLock) {
                processedCount++;
              }
            } else if (ImageProcessor.this.stopOnEmpty) {
              // The field is read rather than the start argument, so showBatchProgress turning it
              // on ends idle workers.
              break;
            } else {
              // wait 0.5 sec for more pictures.
              try {
                // Without stopOnEmpty, workers wait for pages selected later. An interrupt ends
                // the thread.
                Thread.sleep(500);
              } catch (InterruptedException e) {
                break;
              }
            }
          }
        }
      };
      t.start();
    }
  }

  /**
   * Starts single-page processing of the current page.
   *
   * <p>Takes the current page from {@link Document#getPageAt(int)} and processes it in a
   * single background thread.
   *
   * <p>Progress visibility is handled by {@link #showProgress}, which registers the
   * context as listener and shows the indeterminate progress dialog.
   *
   * @param context   context used for preferences and bitmaps
   * @param procType  what processing to perform (CROP, BW, MAG_PAGE, etc.)
   * @param performCrop   if true, apply the perspective crop
   * @param recalcBounds if true, re-run corner detection before processing
   */
  public void startSingle(final Context context, final ProcessType procType, final boolean performCrop, final boolean recalcBounds) {
    batchMode = false;
    // Reset before the thread starts so that showSingleProgress does not see a previous result.
    state = lastState = ProcessState.STATE_NO;
    final int imageSize = Preferences.getImageSize(context);
    final int imageQuality = Preferences.getQuality(context);
    final int fileIdx = Document.getInstance().getCurrentIndex();
    // The page is taken on the calling thread at call time. A null page fails inside processPage's
    // try and ends as STATE_ERROR.
    final ScanPage page = Document.getInstance().getPageAt(fileIdx);
    Thread t = new Thread() {
      public void run() {
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
          @Override
          public void uncaughtException(Thread t, Throwable e) {
            setState(ProcessState.STATE_ERROR);
          }
        });

        // -1 as aspect ratio, the same as INDIVIDUAL in batch mode.
        processPage(context, page, imageSize, imageQuality, procType, performCrop, recalcBounds, -1);
      }
    };
    t.start();
  }

  /** How the page aspect ratio is determined during batch processing. */
  public enum ProcessMode  {
    /** Each page's own aspect ratio. */
    INDIVIDUAL,
    /** Aspect ratio derived from the paper size in Settings. */
    FROM_PAPER,
    /** Aspect ratio computed from the selected pages. */
    BEST
  }
}
