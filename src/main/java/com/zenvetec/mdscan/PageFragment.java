/*
 * Shows the open document's pages in a swipeable pager and runs the page-level actions: filters,
 * undo and redo, drawing, signatures, annotations, saving, sharing and renaming. PageAdapter
 * builds one ZoomImageView per page and tags it with the page index as a string, and the other
 * methods find the current page's view through that tag in pageContainer. Menu items from the
 * options menu, the toolbar and context menus all go through handleMenuAction or
 * onContextItemSelected. Many of these actions start another activity with a request code, and
 * onActivityResult routes each result back, usually to refreshPage and updateUi. All page data
 * comes from the Document singleton and its current page index, which the pager's page-change
 * listener keeps up to date. twoPane is set in onAttach and decides whether the host is cast to
 * PagesListActivity or PageActivity.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galdatec.ImageSDK.ImageSDK;

import filepicker.DialogType;
import filepicker.FileCallback;
import filepicker.FileChooser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The toolbar's item clicks are sent to handleMenuAction, and each page view built by PageAdapter
 * gets this fragment as its rotate callback.
 */
public class PageFragment extends CameraFragment implements UriUtils.PickerCallback, ZoomImageView.RotateCallback, androidx.appcompat.widget.Toolbar.OnMenuItemClickListener {
	/**
	 * Replaces the adapter with a new one so the pager rebuilds its page views from the document;
	 * pager must already be set by onCreateView.
	 */
	public void setupPager() {
		pagerAdapter = new PageAdapter();
		pager.setAdapter(pagerAdapter);
	}

	@Override	
	public void onChildResult(Fragment child, int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Static suffix shared by all instances; showPresetDialog and markBwMenuTitles replace it with
	 * the localized mark before use, so the literal value only lasts until one of them runs.
	 */
	private static String bwMark = " (bw)";
	
	@Override
     	public void onActivityResult(int requestCode, int resultCode, Intent data)
     	{		
		// 13117 is the image chooser started by insertPicture. The picked Uri is passed on to
		// AddPictureActivity under 13118, and that result is handled further down together with
		// the draw and adjustment results.
		if (requestCode == 13117) {
			if (resultCode == Activity.RESULT_OK) {
				Intent i2 = new Intent(getActivity(), AddPictureActivity.class);
				i2.putExtra("imageUri", data.getData());
				FileUtils.startFragmentForResult(this, i2, 13118);
			}
			updateUi();
			return;
		}
		// Folder choices started by saveJpegs come back here, and SaveFolderHelper consumes them
		// when it recognises the request code.
		if ((resultCode == Activity.RESULT_OK) && SaveFolderHelper.handleFolderResult(getActivity(), requestCode, resultCode, data)) {
			return;
		}

		// A scanner result opens a follow-up screen only outside batch mode and only when the
		// current page exists. Depending on the preference, that screen is area selection or the
		// page view.
		if ((resultCode == Activity.RESULT_OK) && CameraUtils.processScanResult(getActivity(), requestCode, resultCode, data, CameraUtils.CaptureMode.NEW_PAGE, "", null)
				&& !CameraUtils.isBatchMode() && Document.getInstance().getPage(Document.getCurrentPage()) != null) {
			if (Preferences.isScannerShowSelArea(getContext())) {				
				Intent i2 = new Intent(getActivity(), SelectAreaActivity.class);
				startActivity(i2);
			} else {
				// UI layout 0 opens the single page view and any other value opens the pages list.
				// Only layout 1 adds the start_expanded extra.
				Intent i2 = new Intent(getActivity(), Preferences.getUiLayout(getContext()) == 0 ? PageActivity.class : PagesListActivity.class);
				i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (Preferences.getUiLayout(getContext()) == 1)
					i2.putExtra("start_expanded", true);
				
			    	startActivity(i2);
			}
			return;
		}

		// After a camera capture the batch mode returns early, so the capture is stored but no
		// screen opens for each shot.
		if ((resultCode == Activity.RESULT_OK) && CameraUtils.processResult(getActivity(), requestCode, resultCode, data, CameraUtils.CaptureMode.NEW_PAGE, "", null)) {
			if (CameraUtils.isBatchMode()) {
				return;
			}
			// The adapter is notified before the current page is read, so the pager's count
			// already includes the new page.
			pagerAdapter.notifyDataSetChanged();

			ScanPage pp = Document.getInstance().getPage(Document.getCurrentPage());
			if (pp != null) {
				// When MakerNoteInfo on the page image reports valid, area selection is skipped
				// and the page view opens directly.
				MakerNoteInfo mni = new MakerNoteInfo(pp.getPageImagePath());
				if (mni.isValid()) {
					Intent i2 = new Intent( getActivity(), Preferences.getUiLayout(getActivity()) == 0 ? PageActivity.class : PagesListActivity.class);
					i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (Preferences.getUiLayout(getActivity()) == 1)
						i2.putExtra("start_expanded", true);
					
					startActivity(i2);
					return;
				}
			}
			// With autoselect on, the bounds calculation is started before SelectAreaActivity
			// opens.
			if (Preferences.isAutoselect(getActivity())) {
				AppConfig.startExportTask(getActivity(), ImageProcessor.ProcessType.PROCESS_CALCBOUNDS, false, false);
			}

			Intent i2 = new Intent(getActivity(), SelectAreaActivity.class);
			i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i2);
				
			return;
		}

		// Drawing, adjustment and an inserted picture all change the page image on disk, so the
		// view is reloaded while keeping the current zoom (false).
		if (((requestCode == AppConfig.requestCodeDraw) || (requestCode == AppConfig.requestCodeAdjustment) || (requestCode == 13118)) && (resultCode == Activity.RESULT_OK)) {
			refreshPage(false);
			updateUi();
		}
			
		if ((requestCode == AppConfig.requestCodeE) && (resultCode == Activity.RESULT_OK)) {
			if (ActivityResultHelper.handleActivityResult(getActivity(), requestCode, resultCode, data)) {
				refreshPage(false);
				updateUi();
			}
		}

		// A placed signature reloads every visible page view, not only the current one. The menus
		// update even when placing was cancelled.
		if (requestCode == AppConfig.requestCodeAddSign) {
			if (resultCode == Activity.RESULT_OK) {
				refreshBitmaps();
			}
			updateUi();
		}

		// A newly created signature, under requestCodeNewSign, leads straight on to placing it, under requestCodeAddSign.
		if (requestCode == AppConfig.requestCodeNewSign) {
			if (resultCode == Activity.RESULT_OK)
				FileUtils.startFragmentForResult(this, new Intent(getActivity(), AddSignActivity.class), AppConfig.requestCodeAddSign);
			updateUi();
		}

		// ActivityResultHelper decides whether this result counts as success; only then does
		// signature placement start.
		if (requestCode == AppConfig.requestCodeD) {
			if (ActivityResultHelper.handleActivityResult(getActivity(), requestCode, resultCode, data)) {
				FileUtils.startFragmentForResult(this, new Intent(getActivity(), AddSignActivity.class), AppConfig.requestCodeAddSign);
			}
		}

		// PDF writing is left to PdfExporter, which also started this request.
		if (requestCode == AppConfig.requestCodePdfWrite) {
			if (resultCode == Activity.RESULT_OK)
				PdfExporter.handleFragmentResult(this, requestCode, resultCode, data);
		}

		// requestCodeImageWrite is the result of saveImage's ACTION_CREATE_DOCUMENT. The current page
		// image is copied to the chosen Uri. The shown name falls back from a file path to the
		// display name to the raw Uri path. A media scan runs only if that path is a real existing
		// file. When the Uri cannot be opened, nothing is shown.
		if (requestCode == AppConfig.requestCodeImageWrite) {
			if (resultCode == Activity.RESULT_OK) {
				ScanPage pp = Document.getInstance().getPage(Document.getCurrentPage());
				String photo_file = pp.getPageImagePath();
				// In this mode the shot file is copied onto the page image path first, so the
				// exported file is made from the shot rather than the processed page.
				if (Preferences.isUnsupported(getActivity())) {
					Utils.copyFile( pp.getShotPath(), photo_file);
				}
				Uri u = data.getData();

				try {
				        // openOutputStream can throw FileNotFoundException, which is caught below
				        // and ends the method without a message.
				        OutputStream os = getActivity().getContentResolver().openOutputStream(u);
					boolean b = Utils.copyFile(photo_file,  os);

					if (b) {
						String saved_file = null;
						saved_file = UriUtils.getPathFromUri(getActivity(), u);
						if (saved_file == null) {
							saved_file = FileUtils.getFileName(getActivity(), u);
						}
						if (saved_file == null) {
							saved_file = u.getPath();
						}
			
						// Example: a content Uri with no file path but with a display name such as
						// "Scan Page 1.jpg" shows that name. The media scan is skipped, because no
						// such file exists relative to the process.
						if (saved_file != null) {
							File f = new File(saved_file);
							if (f.exists()) {
								new FileScanner(getActivity(), new File(saved_file));
							}
			
							String msg = getString(R.string.filesaved)  + " " + saved_file;
			
							Toast toast = Toast.makeText(getActivity(),  msg, Toast.LENGTH_LONG);
				    			toast.setGravity(Gravity.CENTER, 0, 0);
				   			toast.show();
						}
					}
				} catch (FileNotFoundException e) {
				}
			}
		}
     	}

	/**
	 * Asks for a single image of any image type; the result arrives in onActivityResult under
	 * 13117.
	 */
	void insertPicture() {
		Intent i = new Intent();
	 	i.setType("image/*");

		i.setAction(Intent.ACTION_GET_CONTENT);
		i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

		FileUtils.startFragmentForResult(this, Intent.createChooser(i, getActivity().getString(R.string.selectpng)),
			13117);
	}

	void openAdjustment() {
		ZoomImageView v;
		float z = 1.0f;
		String id2 = Integer.toString( Document.getCurrentPage());

		if (pageContainer != null) {
			v = (ZoomImageView) pageContainer.findViewWithTag(id2);
			if (v != null) {
				z = v.getCurrentZoom();
			}
		}
		
		// AdjustmentActivity's result returns under requestCodeAdjustment, where the page is
		// reloaded without resetting zoom.
		Intent i2 = new Intent(getActivity(), AdjustmentActivity.class);
		FileUtils.startFragmentForResult(this, i2, AppConfig.requestCodeAdjustment);
	}

	/**
	 * Reads the current page view's zoom, or 1.0 when that view is not built yet. The zoom is used
	 * for the limit check and passed to DrawActivity as view_fitscale. When checkLimit returns
	 * true, nothing starts.
	 */
	void openDraw() {
		ZoomImageView v;
		float z = 1.0f;
		String id2 = Integer.toString( Document.getCurrentPage());

		if (pageContainer != null) {
			v = (ZoomImageView) pageContainer.findViewWithTag(id2);
			if (v != null) {
				z = v.getCurrentZoom();
			}
		}
		
		if (ActivityResultHelper.checkLimit(getActivity(), false, z)) {
			return;
		}
		
		Intent i2 = new Intent(getActivity(), DrawActivity.class);
		i2.putExtra("com.mdscan.view_fitscale", z);
		FileUtils.startFragmentForResult(this, i2, AppConfig.requestCodeDraw);
	}

	void startSign() {
		// With no saved signature, one is created first under requestCodeNewSign, then placed under requestCodeAddSign.
		if (SignatureFiles.countSignatures(getActivity()) == 0) {
			// The limit check runs only when a new signature must be created; placing an existing
			// one skips it.
			if (ActivityResultHelper.checkLimit(getActivity(), true, 1.0f)) {
				return;
			}
			FileUtils.startFragmentForResult(this, new Intent(getActivity(), NewSignActivity.class), AppConfig.requestCodeNewSign);
		} else {
			FileUtils.startFragmentForResult(this, new Intent(getActivity(), AddSignActivity.class), AppConfig.requestCodeAddSign);
		}
	}

	@Override
	public int getMenuRes() {
		if (AdsManager.useAds != 0)
			return twoPane ? R.menu.page_two_pane_draw : R.menu.page_draw;
		return twoPane ? R.menu.page_two_pane : R.menu.page;
	}

	@Override
	public int getActionBarMenuRes() {
		// Same ads rule as getMenuRes, without a pane variant.
		if (AdsManager.useAds != 0)
			return R.menu.page_draw_abar;
		return R.menu.page_abar;
	}

	@Override
	public int getToolbarMenuRes() {
		if (AdsManager.useAds != 0)
			return R.menu.page_draw_tbar;
		return R.menu.page_tbar;
	}

	@Override
	public boolean handleMenuAction(int itemId) {
		switch (itemId) {
			case R.id.menu_edit_sign:
				openEditSign();
				return true;	
			case R.id.quickmail:				
				// While unlicensed these items show the not-in-free message instead of acting.
				if (FeatureGate.isFeatureLocked(getActivity(), itemId)) {
					Utils.notInFreeMessage(getActivity(), 0);
					return true;

				}
				new ReportMailer(getActivity(), Document.getInstance(), false);
				return true;				
			case R.id.sendlink:				
				if (FeatureGate.isFeatureLocked(getActivity(), itemId)) {
					Utils.notInFreeMessage(getActivity(), 0);
					return true;

				}
				Document.getInstance().exportDocument(getActivity());
				return true;				
			case R.id.share:
				Document.getInstance().sendPdf(getActivity());
				return true;
			case R.id.sendimg:
			{
				// Skips sharing when no page is selected (-1) or the index is past the last page.
				// The share title numbers pages from one, so index 0 becomes "Page 1".
				int currentPage = Document.getCurrentPage();

				if (currentPage != -1 && currentPage < Document.getInstance().getPageCount()) {
					Document.getInstance().getPage(currentPage).sharePage(getActivity(), Document.getInstance().getTitle() + " Page " + Integer.toString( currentPage + 1 ));
				}
				return true;
			}
			case R.id.saveimg:
				saveImage();
				return true;
			case R.id.savejpegs:
				saveJpegs();
				return true;
			case R.id.shareasjpegs:
				Document.getInstance().sharePages(getActivity());
				return true;
			case R.id.savepdf:
				PdfExporter.showSaveDialog(this);
				return true;

			case R.id.printimg:
				PdfExporter.printCurrent(getActivity());
				return true;

			case R.id.printpdf:
				PdfExporter.printAll(getActivity());
				return true;
			case R.id.sendzip:
				Document.getInstance().sendZip(getActivity());
				return true;
			case R.id.adjustment:
				openAdjustment();
				return true;

			case R.id.menu_insert_picture:
				insertPicture();
				return true;

			case R.id.undo:
				undo();
				return true;

			case R.id.redo:
				redo();
				return true;

			case R.id.annotation:
				showAnnotationDialog();
				return true;

			case R.id.process_preset:
				showPresetDialog();
				return true;

			case R.id.autoenhance:
			case R.id.b_cont:
			case R.id.black_board_bl:
			case R.id.buscard:
			case R.id.bwdoc:
			case R.id.bwdoc_sw:
			case R.id.clear:
			case R.id.denoise:
			case R.id.flatten:
			case R.id.grayscale:
			case R.id.id:
			case R.id.invert:
			case R.id.mag_page:
			case R.id.receipt:
			case R.id.spyshot:
			case R.id.street:
			case R.id.threshold:
			case R.id.white:
			case R.id.white_board_col:
				applyFilter(itemId);
				return true;

			case R.id.menu_draw:
				openDraw();
				return true;

			case R.id.menu_sign:
				startSign();
				return true;

			case R.id.menu_camera:
				openCamera();
				return true;

			case R.id.menu_save_share:
				return true;

			// A PageGroup with more than one member page lets area selection offer a next step
			// through ALLOW_NEXT.
			case R.id.menu_reedit:
				Intent i3 = new Intent(getActivity(), SelectAreaActivity.class);
				ScanPage cp = Document.getInstance().getPage(Document.getCurrentPage());
				if (cp instanceof PageLayout.PageGroup) {
					if (((PageLayout.PageGroup) cp).pages.size() > 1) {
						i3.putExtra("ALLOW_NEXT", true);
					}
				}
				i3.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i3);
				return true;

			// onDonePressed either saves and leaves, or asks for a name and folder first.
			case R.id.done:
				onDonePressed();
				return true;

			case R.id.action_help:
			case R.id.action_settings:
				break;

			default:
				return false;
		}

		return true;
	}


	/**
	 * The preset names come from a resource array that is matched to ids by position. The array
	 * must therefore hold no more than the ten ids listed, and its order must follow them.
	 */
	private void showPresetDialog() {	     	
		bwMark = " " + getActivity().getString(R.string.bw_mark);
		String[] presets = getResources().getStringArray(  R.array.presets_nono );			
		int ids[] = new int[] { R.id.bwdoc, R.id.bwdoc_sw, R.id.mag_page, R.id.white_board_col, R.id.black_board_bl, R.id.spyshot, R.id.buscard, R.id.receipt, R.id.id, R.id.street};

		for (int i = 0; i < presets.length; i++) {
			if (isBwPreset( ids[i] )) {
				presets[i] = presets[i] + bwMark;
			}
		}

		new AlertDialog.Builder(getActivity()).setItems(presets, new DialogInterface.OnClickListener() {
		
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			// This array repeats the order of ids above, so the tapped row maps to the same
			// filter; for example, which = 2 applies mag_page.
			int[] ids_noid = new int[] { R.id.bwdoc, R.id.bwdoc_sw, R.id.mag_page, R.id.white_board_col, R.id.black_board_bl, R.id.spyshot, R.id.buscard, R.id.receipt, R.id.id, R.id.street};

			applyFilter(ids_noid[which]);
		    }
		}).show();
	}

	/**
	 * Nine filter ids count as black-and-white. The result decides the title suffix and whether
	 * applyFilter marks the page as modified.
	 */
	private Boolean isBwPreset(int id) {
		Boolean bw = false;

		switch (id) {
			case R.id.bwdoc:				
			case R.id.grayscale:
			case R.id.black_board_bl:
			case R.id.bwdoc_sw:
			case R.id.receipt:
			case R.id.autoenhance:
			case R.id.buscard:										
			case R.id.clear:			
			case R.id.threshold:
				bw = true;
				break;
		}
		return bw;
	}
	
	/**
	 * Runs a filter on the current page's bitmap in place. When the page has no bitmap, nothing
	 * happens. The page is backed up first, which is what makes undo available afterwards.
	 */
	private void  applyFilter(int id) {
		final ScanPage pp = Document.getInstance().getPage(Document.getCurrentPage());
		Bitmap b = pp.getBitmap(getActivity(), false, false);
		if (b == null)
			return;
	
		new ProgressWorkTask(getActivity()) {

			@Override
			public void doWork() {
				Boolean bw = false;
				pp.backup();

				int width = b.getWidth();
				int height = b.getHeight();

	
				// The ImageSDK object is sized to the bitmap, and each case below calls it on b
				// with fixed arguments. An id with no case here leaves the pixels unchanged, but
				// the page is still backed up and saved.
				ImageSDK ip = new ImageSDK(width, height);
				
				bw = isBwPreset(id);

				switch (id) {
					case R.id.b_cont:
						ip.d(b, 5, 30);

						break;
					case R.id.bwdoc:				
						ip.c(b);
						break;
					case R.id.invert:
						ip.k(b);
						break;
					case R.id.denoise:
						ip.h(b, 20, 0);
						break;
					case R.id.grayscale:
						ip.o(b, 0);
						break;
					case R.id.black_board_bl:
						ip.l(b);
						break;
					case R.id.mag_page:
						ip.h(b, 20, 0);
						ip.d(b, 5, 50);
						break;
					case R.id.white_board_col:
						ip.g(b);
						break;
					case R.id.bwdoc_sw:
						ip.c(b);
						ip.f(b, 125);
						// bwdoc_sw and receipt are already black-and-white presets, so bw is true
						// for them either way.
						bw = true;
						break;
					case R.id.spyshot:
						ip.n(b);
						break;
					case R.id.receipt:
						ip.m(b);
						bw = true;
						break;
					case R.id.autoenhance:
						ip.b(b, 20, 30, 0);
						break;
					case R.id.buscard:										
						ip.d(b, 10, 100);
						break;
					case R.id.id:
						ip.d(b, 10, 5);
						ip.f(b, 125);
						break;
					case R.id.street:
						ip.d(b, 10, 30);
						break;
					case R.id.clear:						
						ip.f(b, 125);
						break;
					case R.id.flatten:						
						ip.e(b, 0);
						break;
					case R.id.threshold:
						ip.a(b, 10, 0, 1);
						break;
					case R.id.white:
						ip.p(b, 50, 25, 0);
						break;
				}
				// Only black-and-white presets force the modified flag; other filters leave it as
				// it was.
				if (bw && !pp.isModified())
					pp.setModified(true);				
			}

			@Override
			public void onFinished() {
				// The changed bitmap is written at quality 90 and the view reloaded with zoom
				// reset. In two-pane mode the host list fragment is also rebuilt so its thumbnail
				// follows.
				pp.saveBitmapQuick(PageFragment.this.getActivity(), b, 90, true, false);
				refreshPage(true);
				updateUi();
				if (twoPane)
					((PagesListActivity) PageFragment.this.getActivity()).resetFragment();	
			}
		};
	}

    	/**
    	 * Uses the system document picker unless export folders are preferred. In that case the
    	 * method throws on purpose to reach the in-app dialog. Any exception from starting the
    	 * picker, such as no activity to handle it, ends up in the same dialog.
    	 */
    	private void saveImage() {
		try {
			if (Preferences.isUseExportFolders(getActivity())) {
				throw new ActivityNotFoundException();
			}

			// Suggested name is the safe title plus a one-based page number; for example, page
			// index 2 of "Notes" gives "Notes Page 3.jpg".
			final String shortTitle = Document.getInstance().getSafeTitle() + " Page " + Integer.toString( Document.getCurrentPage() + 1 ) + ".jpg";
			final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
  			intent.addCategory(Intent.CATEGORY_OPENABLE);
  			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_TITLE, shortTitle);
		   	FileUtils.startFragmentForResult(this, intent, AppConfig.requestCodeImageWrite);
		} catch (Exception e) {
			final Dialog dialog = new Dialog(getActivity());

			// The default-folder checkbox is filled from preferences but hidden, so it has no
			// visible effect in this dialog.
			dialog.setContentView(R.layout.filename_dialog);
			CheckBox cb = (CheckBox) dialog.findViewById(R.id.not_use_default_folder);
			cb.setChecked( Preferences.isNotUseDefaultFolder(getActivity()));
			cb.setVisibility(View.GONE);

			dialog.setTitle( getActivity().getString(R.string.saveimg ));

			String name = Document.getInstance().getSafeTitle() + " Page " + Integer.toString( Document.getCurrentPage() + 1 );

			((EditText) dialog.findViewById(R.id.fileName)).setText(name);

			String s = getActivity().getString(R.string.willbesaved) + "\n" + AppConfig.getPagesPath(getActivity());
			((TextView) dialog.findViewById(R.id.foldertext)).setText(s);

			final View buttonSaveLoad = dialog.findViewById(R.id.fileSaveLoad);
			final View buttonCancel = dialog.findViewById(R.id.fileCancel);
			final View buttonChangePath = dialog.findViewById(R.id.changeFolder);

			buttonSaveLoad.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// The target path is built when Save is tapped, so a folder picked with Change
					// folder in the meantime is used. The typed name is normalised and given a
					// .jpg ending.
					String s = AppConfig.getPagesPath(getActivity()) + "/" + Utils.normalizeFName(((EditText) dialog.findViewById(R.id.fileName)).getText().toString()) + ".jpg";
					String src = Document.getInstance().getPage( Document.getCurrentPage() ).getPageImagePath();

					// The dialog is dismissed before the copy starts. A success toast and a media
					// scan follow only when copyFile reports success.
					dialog.dismiss();

					boolean b = Utils.copyFile(src, s);

					if (b) {
						new FileScanner(getActivity(), new File(s));

						s = getString(R.string.filesaved)  + " " + s;
					
						Toast toast = Toast.makeText(getActivity(), s, Toast.LENGTH_LONG);
				    		toast.setGravity(Gravity.CENTER, 0, 0);
				    		toast.show();
					}
				}
			});
		
			buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			buttonChangePath.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v)
				{					
					// After a folder is picked, SetDirWithOwnedAlert calls setDir, which stores
					// the folder as the pages directory and updates the label. A later Save then
					// writes there.
					final FileCallback fc = new FileCallback() {
						@Override
						public void onFileSelected(final String pathJpg, boolean newDirectory) {
							new Utils.SetDirWithOwnedAlert(PageFragment.this.getActivity(), newDirectory) {
	        						@Override
	        						void setDir(Activity activity) {
									Preferences.setPagesDir(PageFragment.this.getActivity(), pathJpg);

									String s = PageFragment.this.getActivity().getString(R.string.willbesaved) + "\n" + AppConfig.getPagesPath(PageFragment.this.getActivity());
									((TextView) dialog.findViewById(R.id.foldertext)).setText(s);

								}
							};      		
						}
					};
					
					FileChooser fileChooseDialog = new FileChooser(getActivity(), DialogType.FOLDER_SAVE_IMG, fc, null);
	        			fileChooseDialog.show();
				}
			});

			
			dialog.show();
		}
       	}

    	/**
    	 * The chosen folder returns through onActivityResult, where
    	 * SaveFolderHelper.handleFolderResult takes it.
    	 */
    	private void saveJpegs() {
		SaveFolderHelper.showSaveFolderDialog(this);
	}

	private void showAnnotationDialog() {
		// The page is captured when the dialog opens, so the text is saved to that page even if
		// the pager moves in the meantime.
		final int pageno = Document.getCurrentPage();
		final ScanPage pp = Document.getInstance().getPage(pageno);


		View.OnClickListener onCall = new View.OnClickListener() {
			@Override
			public void onClick(final View ignore) {
				// The dialog passes the entered text as the tag of the view handed to the
				// listener; storing it and saving page data then shows or hides the annotation
				// button.
				pp.setText((String) ignore.getTag());
				pp.savePageData();
				updateAnnotationVisibility();
			}
		};
		
		TextInputDialog.showAddTextDialog(getActivity(), pp.getText(), onCall, null);
	}

	private void openCamera() {
		CameraUtils.startCameraFromFragment(this, false);
	}

	private void openEditSign() {
		Intent i2 = new Intent(getActivity(), EditSignActivity.class);
		i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i2);
	}

	
	private void openPagesList() {
		Intent i2 = new Intent(getActivity(), PagesListActivity.class);
		i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i2);
	}
	private void openFolders() {
		Intent i2 = new Intent(getActivity(), FoldersActivity.class);
		i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i2);
	}

	private void openDocuments() {
		Intent i2 = new Intent(getActivity(), DocumentsActivity.class);
		File dir = new File(Document.getInstance().getFolderPath());

		i2.putExtra("folder_id", dir.getName());
		i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i2);
	}

	private void openMain() {
		Intent i2 = new Intent(getActivity(), MainActivity.class);
		i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i2);
	}

	/**
	 * The annotation button is hidden for null or empty text and shown otherwise. When there is no
	 * current page, its visibility is left unchanged.
	 */
	private void updateAnnotationVisibility() {
		int pageno = Document.getCurrentPage();
		ScanPage pp = Document.getInstance().getPage(pageno);
	
		if (pp != null) {
			String text = pp.getText();
			if (text == null || text.length() == 0) {
				annotationButton.setVisibility(View.GONE);				
			} else {
				annotationButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// update the current page and save everything in background
	private void refreshPage(boolean resetZoom) {
		// With no adapter or zero pages, the pager is hidden and nothing is saved. Otherwise only
		// the current page's view is reloaded, found by its index tag, and the whole document is
		// then saved in the background.
		if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
			if (pager != null)
				pager.setVisibility(View.INVISIBLE);
			return;
		}		
		pager.setVisibility(View.VISIBLE);
	
		ZoomImageView v;
		int currentPage = Document.getCurrentPage();
		String id2 = Integer.toString(currentPage);

		if (pageContainer != null) {
		    v = (ZoomImageView) pageContainer.findViewWithTag(id2);
				if (v != null) {
					ScanPage pp = Document.getInstance().getPage(currentPage);
					if (pp != null) {
						v.setImageBitmap(pp.getBitmap(getActivity(), true, resetZoom));
					} else {
						v.setImageBitmap(null);
					}
			}
		}
		
		Document.getInstance().saveInBackground(getActivity());	
	}
	
	
	private void showAnnotationMenu() {
		// Tapping opens the context menu directly, because onCreateView turns off long clicks on
		// this button.
		annotationButton.showContextMenu();
	}

	/**
	 * Undo and redo act on the current page, so a page must be selected. After either one, the
	 * view is reloaded with zoom reset, and updateUi refreshes which of the two items is visible.
	 */
	private void undo() {
		ScanPage pp = Document.getInstance().getPage(Document.getCurrentPage());
		
		pp.undo();
		refreshPage(true);
		updateUi();
	}

	private void redo() {
		ScanPage pp = Document.getInstance().getPage(Document.getCurrentPage());
		
		pp.redo();
		refreshPage(true);
		updateUi();
	}

	/**
	 * Shows Edit signature inside the menu_page_edit submenu only when at least one signature
	 * exists. If the item, its submenu or the target is missing, the menu is left unchanged.
	 */
	private void updateSignMenu(Menu menu) {
		if (menu == null)
			return;
		
		MenuItem item = menu.findItem(R.id.menu_page_edit);
		if (item == null)
			return;
		
		Menu submenu = item.getSubMenu();
		if (submenu == null)
			return;
		
	       	item = submenu.findItem( R.id.menu_edit_sign );
	       	if (item == null)
	       		return;

		item.setVisible( SignatureFiles.countSignatures(getActivity()) != 0);
	}

	/**
	 * Walks submenus recursively and appends the localized mark to black-and-white preset titles.
	 * The endsWith check keeps repeated menu preparation from adding the mark twice.
	 */
	private  void markBwMenuTitles(Menu menu) {
		int i;
		
		if (menu == null) 
			return;

		bwMark = " "  + getActivity().getString( R.string.bw_mark);
	
		int size = menu.size();

		for (i = 0; i < size; i++) {
			MenuItem item = menu.getItem(i);

			if (item == null)
				continue;

			if (item.hasSubMenu()) {
				markBwMenuTitles(item.getSubMenu());
				continue;
			}

			if (isBwPreset(item.getItemId())) {
				String title = item.getTitle().toString();
				if (!title.endsWith(bwMark)) {
					title += bwMark;
					item.setTitle(title);
					item.setTitleCondensed(title);
				}
			}
		}
	}
	
	/**
	 * All UI refresh here goes through refreshMenus; page images are refreshed separately by
	 * refreshPage or refreshBitmaps.
	 */
	private void updateUi()
	{
		refreshMenus();
	}

	/**
	 * Undo is visible only when the page has a backup and redo only when it has a redo file;
	 * without a current page both are hidden.
	 */
	private void updateUndoRedoMenu(Menu menu) {
		if (menu == null)
			return;

		int currentPage = Document.getCurrentPage();
		ScanPage pp = Document.getInstance().getPage(currentPage);
		if (pp == null) {
			if (menu.findItem( R.id.undo ) != null)
				menu.findItem( R.id.undo ).setVisible( false);
			if (menu.findItem( R.id.redo ) != null)
				menu.findItem( R.id.redo ).setVisible( false);
		} else {
			if (menu.findItem( R.id.undo ) != null)
				menu.findItem( R.id.undo ).setVisible( pp.hasBackup());
			if (menu.findItem( R.id.redo ) != null)
				menu.findItem( R.id.redo ).setVisible( pp.hasRedoFile());
		}

	}

	@Override
	public void prepareMenu(Menu menu) {

		if (menu == null)
			return;
		
		if (twoPane) {
			if (menuGroupVisible)
				menu.setGroupVisible( R.id.group_page, true);
			else
				menu.setGroupVisible( R.id.group_page, false);
		}

		// Re-editing needs the original shot file, so the item is removed with no page or no shot.
		ScanPage pp_dc = Document.getInstance().getPage( Document.getCurrentPage() );
		
		// A page is missing when the index is out of range, and a shot is missing when its file no
		// longer exists on disk.
		if (pp_dc == null || !new File(pp_dc.getShotPath()).exists()) {
			if (menu.findItem( R.id.menu_reedit ) != null)
				menu.removeItem( R.id.menu_reedit);
		}

		updateUndoRedoMenu(menu);
		updateSignMenu(menu);
		markBwMenuTitles(menu);
	}

	@Override	
	public void onAttach(Context context) {
		super.onAttach(context);

		adjustmentShown = false;

		if (context instanceof PagesListActivity)
			twoPane = true;
		else
			twoPane = false;

		ImageProcessor pp = AppConfig.getExportTask();
		if (pp != null) {
			pp.showProgress(context);
		}

		androidx.appcompat.app.ActionBar actionbar = ((androidx.appcompat.app.AppCompatActivity)context).getSupportActionBar();

		if (actionbar != null && !twoPane)
			actionbar.setDisplayOptions(30);		
	}

	/**
	 * A dirty document is only saved before going to the pages list. Otherwise the dirty flag is
	 * set before the rename dialog opens, so a later Done skips the dialog. Both dialog buttons
	 * save and then open the pages list.
	 */
	protected void onDonePressed() {
		if (Document.getInstance().getDirty()) {
			Document.getInstance().scheduleSave(getActivity());
			Intent i2 = new Intent(getActivity(), PagesListActivity.class);
			i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i2);
			return;
		}
		
		Document.getInstance().setDirty(true);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.rename));

		final LayoutInflater inflater = requireActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.change_name, null);
		builder.setView(view);
		final EditText editName = (EditText) view.findViewById(R.id.newName);
		final Spinner folderSpinner = (Spinner) view.findViewById(R.id.folder_spinner);		
		ArrayList<String> folders = FolderUtils.listTopFolders(getActivity());

		int folderLength = folders.size();
		CharSequence[] foldernames = new CharSequence[folderLength];
		
		int initialSelection = 0;		
		String folderName = Document.getInstance().getDisplayName(requireContext());
		
		// The spinner shows folder display names, and the entry matching the document's display
		// name is preselected. For example, names ["Inbox","Work"] with display name "Work" give
		// selection 1; with no match, the first folder is preselected.
		for (int i = 0; i < folderLength; i++) {
			String readName = FolderUtils.readFolderName(getActivity(), folders.get(i));
			foldernames[i] = readName;
			if (readName.compareTo(folderName) == 0)
				initialSelection = i;
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                requireContext(),R.layout.folder_spinner_item,
            android.R.id.text1, foldernames);
                
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		folderSpinner.setAdapter(adapter);		

		folderName = Document.getInstance().getDisplayName(requireContext());
		
        folderSpinner.setSelection(initialSelection);

		editName.setText(Document.getInstance().getTitle());
            
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
				// An empty title becomes the platform's "untitled" string before it is stored.
				String newTitle =  editName.getText().toString();
			
				if (newTitle.length() == 0) {
					newTitle = getActivity().getString(android.R.string.untitled);
				}
				Document.getInstance().setTitle(getActivity(), newTitle);

				Document.getInstance().save();
				Document.getInstance().scheduleSave(getActivity());

				// folders holds folder ids in the same order as the spinner names, so the selected
				// position gives the id. That id is compared with the directory name of the
				// document's current folder.
				String folderName = folders.get(folderSpinner.getSelectedItemPosition());
				// The document moves only when the chosen folder differs from its current folder.
				if (new File(Document.getInstance().getFolderPath()).getName().compareTo(folderName) != 0) {
					moveDocumentTo(folderName);
				}
				
				Intent i2 = new Intent(getActivity(), PagesListActivity.class);
				i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i2);
			}
		});

		builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
				Document.getInstance().save();
				Document.getInstance().scheduleSave(getActivity());
				
				Intent i2 = new Intent(getActivity(), PagesListActivity.class);
				i2.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i2);		
			}
		});

		builder.show();
	}
	
	/**
	 * The source folder id is the name of the document's folder directory, and the document id is
	 * the name of its own directory. moveDocument returns the id of the moved document, which is
	 * then opened in the new folder.
	 */
	private void moveDocumentTo(String folderName) {
		File dir = new File(Document.getInstance().getFolderPath());      			
		String oldId = dir.getName();		

		dir = new File(Document.getInstance().getPath());      			
		String docId = dir.getName();

		String target = null;
		
		target =  Document.moveDocument(getActivity(), oldId, docId, folderName, true);	
		
		Document.openDocument(getActivity(), folderName,  target );				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment would not receive onCreateOptionsMenu or
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == R.id.annotation_btn) {			
			MenuInflater menuInflater = getActivity().getMenuInflater();
			menuInflater.inflate(R.menu.annotation_context, menu);
			menu.setHeaderTitle(R.string.annotation);
		}

		if (v.getId() == R.id.done) {
			MenuInflater menuInflater = getActivity().getMenuInflater();
			menuInflater.inflate(R.menu.goto_context, menu);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflateMenus(menu, inflater);

		// the done button only exists once the menu has been laid out
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				View doneView = requireActivity().findViewById(R.id.done);
				if (doneView != null)
					registerForContextMenu(doneView);
			}
		});
	}

	/**
	 * Both overlay calls only matter in two-pane mode, where prepareMenu reads menuGroupVisible to
	 * show or hide the page group.
	 */
	public void showOverlay() {
		menuGroupVisible = true;

		updateUi();
	}

	public void hideOverlay() {
		menuGroupVisible = false;

		updateUi();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int pageno = Document.getCurrentPage();
		final ScanPage pp = Document.getInstance().getPage(pageno);

		switch (item.getItemId()) {
			case R.id.annotation_view:
			{
				String text = pp.getText();
				Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
				toast.setGravity(  Gravity.CENTER_VERTICAL , 0, 0);
				toast.show();		
				return true;							
			}
	        
			case R.id.annotation_edit: {
				showAnnotationDialog();
				return true;
			}
			
			case R.id.annotation_delete:
				pp.setText("");
				pp.savePageData();
				updateAnnotationVisibility();
				return true;

			case R.id.id_goto_scans:
				openDocuments();				
				return true;

			case R.id.id_goto_document:
				openPagesList();				
				return true;

			case R.id.id_goto_folders:
				openFolders();
				return true;

			case R.id.id_goto_start:
				openMain();
				return true;
		}

		return false;
	}

	@Override
    	public void onResume() {
		super.onResume();	
		refreshBitmaps();

		setCreated(true);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (pagerAdapter != null)
			pagerAdapter.releaseBitmaps();
		
		setCreated(false);
	}
	
	@Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.cust_fragment_page, container, false);

		// The ad placeholder is hidden when the watermark opt-out feature is locked or
		// ActivityUtils.counter is 0.
		if (FeatureGate.isFeatureLocked(getActivity(), R.id.opt_out_ads_watermarks) || ActivityUtils.counter == 0) {			
			if (v.findViewById(R.id.adsplace) != null)
				v.findViewById(R.id.adsplace).setVisibility(View.GONE);
		}
	
		annotationButton = v.findViewById( R.id.annotation_btn );

		registerForContextMenu(annotationButton);    
		// Long clicks are turned off, so the context menu opens only through the click listener
		// below.
		annotationButton.setLongClickable(false);

		annotationButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAnnotationMenu();
			}
		});

		pager = (ViewPager) v.findViewById(R.id.page);
		pagerAdapter = new PageAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		
			@Override
			public void onPageSelected(int position) {
				int pageno = Document.getCurrentPage();
				ScanPage pp = Document.getInstance().getPage(pageno);
				
				// Backups of the page being left are cleared before the current index moves, so
				// undo does not carry over to another page.
				pp.clearBackups();
				
				Document.setCurrentPage(position);
				
				updateUi();
				
				// In two-pane mode the host list is refreshed; otherwise the host is cast to
				// PageActivity to update its title.
				if (twoPane)
					((PagesListActivity)getActivity()).refreshFragment();
				else
					((PageActivity)getActivity()).updateTitle();

				updateAnnotationVisibility();
			}
		
			@Override
			public void onPageScrolled(int positionOffset, float positionOffsetPixels, int positionOffsetPixels2) {
			}
		
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		updateAnnotationVisibility();
		
		return v;
	}

	@Override
	public void onPagesChanged() {
		if (twoPane)
			((PagesListActivity)getActivity()).resetFragment();
	
		updateUi();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		int pageno = Document.getCurrentPage();
		ScanPage pp = Document.getInstance().getPage(pageno);
		
		if (pp!= null)
			pp.clearBackups();
	}
	
	@Override
	public void onPickerOpened() {
		Intent i = new Intent(getActivity(), PagesListActivity.class);
		startActivity(i);
	}
	

	@Override
	public void onPickFinished() {
		Intent i = new Intent(getActivity(), SelectAreaActivity.class);

		startActivity(i);
	}

	/**
	 * Set once the adjustment screen has been opened by onProcessState; onAttach clears it.
	 */
	private boolean adjustmentShown = false;

	/**
	 * created is read and written under the fragment's monitor through these two methods.
	 */
	synchronized boolean isCreated() {
		return created;
	}

	synchronized void setCreated(boolean createdIn) {
		created = createdIn;
	}
	    
	/**
	 * With the crop preset, every state except processed is ignored. A processed state reloads the
	 * current page with zoom reset. The adjustment screen opens at most once per attach, only when
	 * the preset is 0 and the fragment is resumed. Any exception ends the method without effect.
	 */
	public void onProcessState(ImageProcessor.ProcessState state) {
		try {
			if  ( (ImageProcessor.toProcessType(Preferences.getPreset(getActivity())) == ImageProcessor.ProcessType.PROCESS_CROP) && (state != ImageProcessor.ProcessState.STATE_PROCESSED)) {
				return;
			}

			if (state == ImageProcessor.ProcessState.STATE_PROCESSED) {
				refreshPage(state == ImageProcessor.ProcessState.STATE_PROCESSED);
			}

			if (!adjustmentShown) {
				if (Preferences.getPreset(getActivity()) != 0) {
				} else if (!isCreated()) {
				} else {
					adjustmentShown = true;
					openAdjustment();
				}
			}
		} catch(Exception e) {
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return handleMenuAction(item.getItemId());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (handleMenuAction( item.getItemId())) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// The pager scrolls, with animation, to the document's current page. When the app is
		// licensed, ActivityUtils is also given the activity.
		super.onViewCreated(v, savedInstanceState);
		scrollToCurrentPage();

		if (FeatureGate.licensed) {
			ActivityUtils.findMenuView(getActivity());
			ActivityUtils.onResume( getActivity() );
		}
	}

	/**
	 * When the pager does not exist yet, the scroll is skipped, but menus and the annotation
	 * button still update.
	 */
	public void scrollToCurrentPage() {
		if (pager != null)
			pager.setCurrentItem( Document.getCurrentPage(), true);

		updateUi();
		
		updateAnnotationVisibility();
	}

	/**
	 * Stops the detail view while the list changes its pages: it leaves the host's menu handlers,
	 * until the host builds its menu again, and its pager is reloaded, then moved to page index 0.
	 */
	public void onStopRequest() {
		((ToolbarActivity) getActivity()).menuHandlers.removeAll(Collections.singleton(this));
		reloadPages();
		pager.setCurrentItem(0, false);
	}

	/**
	 * The adapter is notified first so its count matches the document before the current view is
	 * reloaded.
	 */
	public void reloadPages() {
		pagerAdapter.notifyDataSetChanged();
		refreshPage(false);
	}

	/**
	 * pageContainer is the pager's own container, captured by the first instantiateItem. It stays
	 * null until a page view exists, and every tag lookup skips while it is null.
	 */
	PageAdapter pagerAdapter;
	ViewPager pager = null;
	ViewGroup pageContainer = null;
	private View annotationButton;
	/**
	 * twoPane is set in onAttach, menuGroupVisible by the overlay methods, and created through the
	 * synchronized accessors.
	 */
	private boolean twoPane = false;
	private boolean menuGroupVisible = false;
	private boolean created = false;

	/**
	 * Visits every page index but finds only views the pager has built, which are usually the
	 * current page and its neighbours. Each found view reloads its bitmap, and the document is
	 * then saved in the background.
	 */
	private void refreshBitmaps() {
		int pc = Document.getInstance().getPageCount();
		int i;
		
		for (i = 0; i < pc; i++) {
			String id2 = Integer.toString( i );
			
			if (pageContainer != null) {
				ZoomImageView v = (ZoomImageView) pageContainer.findViewWithTag(id2);
				if (v != null) {
					v.setImageBitmap(Document.getInstance().getPage(i).getBitmap(getActivity(), false, true));
				}
			}
		}		

		Document.getInstance().saveInBackground(getActivity());
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (ContextMenuHelper.handlePermissionResult(getActivity(), requestCode, permissions, grantResults))
			return;

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Each page view is its own key object, so isViewFromObject compares by identity, and the page
	 * count is read live from the document.
	 */
	class PageAdapter extends androidx.viewpager.widget.PagerAdapter {
	
		@Override
		public int getCount() {
			return Document.getInstance().getPageCount();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
		    return (v == obj);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			ZoomImageView v = new ZoomImageView(container.getContext());
			v.setRotateCallback(PageFragment.this);
			// The index tag is what refreshPage, refreshBitmaps and releaseBitmaps use to find
			// this view later.
			v.setTag( Integer.toString(pos) );			
			ScanPage p = Document.getInstance().getPage(pos);

			synchronized(v) {
				if (p instanceof PageLayout.PageGroup) {
					// While an export task is running, a PageGroup shows a solid color placeholder
					// instead of its bitmap; a later refresh replaces it.
					if (AppConfig.getExportTask() == null) {
						v.setImageBitmap(p.getBitmap(getActivity(), true, true));
					} else {
						v.setImageDrawable(new ColorDrawable(0xffffffff));
					}
				} else {
					v.setImageBitmap(p.getBitmap(getActivity(), true, true));
				}					
			}
			container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	    		if (pageContainer == null)
				pageContainer = container;
	    	    
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int pos, Object object) {
			// The view is removed and its image dropped so its bitmap is no longer referenced from
			// the pager.
			ZoomImageView v = (ZoomImageView) object;
			
			container.removeView(v);			
			v.setImageBitmap(null);

			// help garbage collect
			System.gc();
			System.runFinalization();
			System.gc();
		}
		
		/**
		 * Drops images of the built views without removing them; refreshBitmaps in onResume loads
		 * them back.
		 */
		public void releaseBitmaps() {
        		if (pageContainer == null)
        			return;
        			
			int count = getCount();
	    		for (int i = 0; i < count; i++) {
				String id2 = Integer.toString(i);
				ZoomImageView v = (ZoomImageView) pageContainer.findViewWithTag(id2);

				if (v!= null) {
					v.setImageBitmap(null);
				}
			}
		}
	}
}
