/*
 * Reads legacy binary ".mds" project files and converts them into Document projects. The
 * constructor reads a header with readHeader and then one ScanPage for each declared page from the
 * same FileChannel, so the reads must follow file order. convertOldProjects runs once, guarded by
 * a preference, and asks the user through a dialog; convertAllProjects then converts every file on
 * a worker thread and, through a Handler, optionally deletes the old MDScan folder. The static
 * failed flag is shared by every parse in a run and blocks that deletion if any read failed.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

public class MdsFile {

	/**
	 * Set by a parse error in any instance and reset only at the start of convertOldProjects.
	 */
	static boolean failed = false;
	/**
	 * Holds the dialog checkbox state; the Handler reads it after conversion finishes.
	 */
	static boolean deleteOld = false;
	
	String name;
	long created;
	/**
	 * ScanPage objects in file order.
	 */
	ArrayList pages;
		
	boolean hasExtra;
	int extraCount;

	ArrayList extraValues;
	
	public MdsFile(String path) {
		// read the mds file
		try {
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			FileChannel fc = fis.getChannel();

			// readHeader returns 0 on error, so a bad header gives an empty page list instead of
			// an exception.
			int pageCount = readHeader(fc);
			pages = new ArrayList();
			for( int i=0; i<pageCount; i++ ) {
				ScanPage p = new ScanPage( fc );
				pages.add(p);
			}

			fc.close();
			fis.close();
		}
		catch(Exception e) {
			// On an error the page list can be null or hold only the pages read so far.
			failed = true;
		}
	}
	
	public static void convertOldProjects(final Activity activity) {
		// The check is marked done before the folder is examined, so the dialog is shown at most
		// once, even if the user declines.
		if (Preferences.isOldProjectsChecked(activity)) return;
		
		failed = false;
		Preferences.setOldProjectsChecked(activity);
		
		String sdCardRoot = Environment.getExternalStorageDirectory().toString();
		String path = sdCardRoot + "/MDScan/Projects";
		
		
		File dir = new File(path);
		if( !dir.exists() ) return;

		FilenameFilter mdsFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// contains rather than endsWith, so a name such as "a.mds.bak" also matches.
				return filename.contains(".mds");
			}
		};
		
		final String[] fileList = dir.list(mdsFilter);
		if( fileList == null ) return;
		
		final int length = fileList.length;
		if( length == 0 ) return;
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

		alertDialog.setTitle(activity.getString(R.string.convertold));

		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		// 8dp converted to pixels for the screen density, e.g. 16 px at a density scale of 2.0;
		// the bottom padding is half of that.
		int padd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics());
		ll.setPadding(padd,0,padd,padd/2);
		CheckBox cb = new CheckBox(activity);
		cb.setText(R.string.deleteold);
		cb.setChecked(deleteOld);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		    	@Override
		    	public void onCheckedChanged(CompoundButton button, boolean checked) {
		    		deleteOld = checked;
		    	}
		    });
		ll.addView(cb);
		

		alertDialog.setView(ll);
		

		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton(activity.getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						convertAllProjects(activity);						
					}
				});

		// Setting Negative "NO" Button
		alertDialog.setNegativeButton(activity.getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	static void convertAllProjects(final Activity activity) {
	    String sdCardRoot = Environment.getExternalStorageDirectory().toString();
		final String path = sdCardRoot + "/MDScan/Projects";
		
		
		File dir = new File(path);
		if( !dir.exists() ) return;

		FilenameFilter mdsFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.contains(".mds");
			}
		};
		
		final String[] fileList = dir.list(mdsFilter);
		final int length = fileList.length;
		if( length == 0 ) return;
		
	    final ProgressDialog pd = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
		// Created on the calling thread, so handleMessage runs there, after the worker has sent
		// its message.
		final Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	pd.dismiss();
		    	// Removes the whole MDScan folder, not only Projects, and only when the user asked
		    	// for it and no parse failed in this run.
		    	if (deleteOld && !failed) {
		    		String sdCardRoot = Environment.getExternalStorageDirectory().toString();
			    	File mdscanPath = new File(sdCardRoot + "/MDScan");
			    	Utils.deleteFolder(mdscanPath.getPath());
		    	}
		    }
		};
	    
		new Thread() {
			public void run() {
				for( int i=0; i<length; i++ ) {
					// Each file is parsed and saved as a Document in turn; a failed parse still
					// produces a Document from whatever was read.
					MdsFile mds = new MdsFile( path + "/" + fileList[i]); 
					Document pdfProject = new Document(activity,mds);
					pdfProject.save();
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Layout (big-endian ints): first int version; if version >= 1, a long creation time and an
	 * int name length follow, otherwise the first int is also the name length; then the name, an
	 * int page count and, for version > 1, an extra block.
	 */
	private int readHeader(FileChannel fc) {
		int pageCount = 0;
		
		try {
			ByteBuffer b = ByteBuffer.allocate(4);

			// FileChannel.read can fill the buffer only in part, hence the loop; -1 before four
			// bytes means an empty or truncated file.
			while( b.remaining()>0 ) {
				if( fc.read(b) == -1 ) return 0;
			}
			b.position(0);
			
			int version = b.getInt();
			// With version 0 the name length is 0, so the name is empty and created is set to the
			// current time.
			int projNameSize = version;
			
			// created
			if( version>=1 ) {
				
				ByteBuffer bl = ByteBuffer.allocate(8);

				while( bl.remaining()>0 ) if( fc.read(bl) == -1 ) throw new java.io.EOFException();
				bl.position(0);
				created = bl.getLong();
				
				b.position(0);
				while( b.remaining()>0 ) if( fc.read(b) == -1 ) throw new java.io.EOFException();
				b.position(0);
				
				projNameSize = b.getInt();
			}
			else created = (new java.util.Date()).getTime(); 

			// name
			ByteBuffer b2 = ByteBuffer.allocate(projNameSize*2);
			while( b2.remaining()>0 ) if( fc.read(b2) == -1 ) throw new java.io.EOFException();
			b2.position(0);
			char[] ca = new char[projNameSize];
			for( int i=0; i<projNameSize; i++ ) ca[i] = b2.getChar();
			name = new String(ca);
							
			// number of pages
			b.position(0);
			while( b.remaining()>0 ) if( fc.read(b) == -1 ) throw new java.io.EOFException();
			b.position(0);
			pageCount = b.getInt();
			
			// extra
			if( version>1 ) {
				b.position(0);
				while( b.remaining()>0 ) if( fc.read(b) == -1 ) throw new java.io.EOFException();
				b.position(0);
				
				int count = b.getInt();
				
				// A count of 0 means no flag, extraCount or values follow.
				if( count != 0 ) {
					b.position(0);
					while( b.remaining()>0 ) if( fc.read(b) == -1 ) throw new java.io.EOFException();
					b.position(0);

					if( b.getInt() != 0 ) hasExtra = true;
					else hasExtra = false;
					
					b.position(0);
					while( b.remaining()>0 ) if( fc.read(b) == -1 ) throw new java.io.EOFException();
					b.position(0);

					extraCount = b.getInt();
					
					extraValues = new ArrayList();
					// The loop reads count values, not extraCount values.
					for( int i=0; i<count; i++ ) {
						b.position(0);
						while( b.remaining()>0 ) if( fc.read(b) == -1 ) throw new java.io.EOFException();
						b.position(0);

						extraValues.add(b.getInt());
					}
				}
			}
					
		} 
		catch(Exception e) {
			failed = true;
			return 0;
		}
	
		return pageCount;
	}

	/**
	 * A page record: title and image path as length-prefixed 2-byte-char strings, four corners as
	 * eight ints (x then y), then the rotation as an int.
	 */
	class ScanPage {
		String title;
		String imagePath;
		Point corners[];
		float rotation;
		
		public ScanPage( FileChannel fc ) {
			// Always four slots; on a truncated file the early returns leave later fields and
			// corners null and set failed.
			corners = new Point[4];
			rotation = (float) 0.0;
			
			try {
				long pos = fc.position();

				ByteBuffer b = ByteBuffer.allocate(4);

				// read title size
				while( b.remaining()>0 ) {
					if( fc.read(b) == -1 ) { failed = true; return; }
				}
				b.position(0);
				// Length in chars; the next read takes size*2 bytes.
				int size = b.getInt();

				// read title
				ByteBuffer b2 = ByteBuffer.allocate(size*2);
				while( b2.remaining()>0 ) {
					if( fc.read(b2) == -1 ) { failed = true; return; }
				}
				b2.position(0);
				char[] ca = new char[size];
				for( int i=0; i<size; i++ ) ca[i] = b2.getChar();
				title = new String(ca);

				// read image path size
				b.position(0);
				while( b.remaining()>0 ) {
					if( fc.read(b) == -1 ) { failed = true; return; }
				}
				b.position(0);
				size = b.getInt();

				// read image path
				b2 = ByteBuffer.allocate(size*2);
				while( b2.remaining()>0 ) {
					if( fc.read(b2) == -1 ) { failed = true; return; }
				}	
				b2.position(0);
				ca = new char[size];
				for( int i=0; i<size; i++ ) ca[i] = b2.getChar();
				imagePath = new String(ca);
						
				// read corners
				ByteBuffer b8 = ByteBuffer.allocate(8*4);
				b8.position(0);
				while( b8.remaining()>0 ) {
					if( fc.read(b8) == -1 ) { failed = true; return; }
				}

				b8.position(0);
				for( int i=0; i<4; i++ ) {
					corners[i] = new Point();
					corners[i].x = b8.getInt();
					corners[i].y = b8.getInt();
				}		

				// read rotation
				b.position(0);
				while( b.remaining()>0 ) {
					if( fc.read(b) == -1 ) { failed = true; return; }
				}
				b.position(0);
				size = b.getInt();
				// The rotation is stored as an int and widened to float.
				rotation = size;
						
				pos = fc.position();
			} 
			catch(Exception e) {
				failed = true;
			}

			return;
		}
	
	}
}
