/*
 * Shows the folders and files of a remote account in a list, moves through folders, and offers
 * per-file actions such as download, rename, move, share, email, info and delete. browse(id)
 * clears the list and starts a worker thread that fetches the folder. getFiles builds sorted rows,
 * and returnRes puts them on screen on the UI thread. Each action either posts a Message to the
 * static handler, whose doHandleMessage runs on the UI thread, or starts a child activity whose
 * result comes back through onActivityResult. Slow calls run on worker threads that report back
 * with message codes, and the handler cases dismiss the shared progress dialog prj. The selected
 * entry f, the list, the service and the context are static, so the static createDialog and the
 * worker threads reach the same state.
 */
package com.app.sendspace.mobile.onaccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.AccountFolders;
import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Database.DBUploadedFilesAdapter;
import com.app.sendspace.mobile.DownloadFile;
import com.app.sendspace.mobile.Icons;
import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.UploadResults;
import com.app.sendspace.mobile.email.EmailActivity;
import com.app.sendspace.mobile.filechooser.DirChooser;
import com.app.sendspace.mobile.util.Helper;
import com.framework.fm.ipc.IPCMessage;
import com.framework.fm.util.ActionBarListActivity;
import com.framework.fm.util.StringHelper;
import com.framework.fm.util.SystemHelper;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.FileEntry;
import welvovan.Data.FolderContentsEntry;
import welvovan.Data.FolderEntry;
import welvovan.Data.SimpleFileInfo;
import welvovan.Download.DownloadInfo;
import welvovan.Files.Files;
import welvovan.Folders.Folders;

/**
 * <h1>View Account Files Activity / Operations</h1>
 * 
 * <p>
 * This activity is used to view the files and folders in an account. Owned
 * files offer download, rename, move, sendspace email, share, view file info
 * and delete as options. (Files that are not owned only have download,
 * sendspace email, share, and view file info as options)
 * </p>
 * 
 */
public class ViewAccountFiles extends ActionBarListActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Values of Message.what that doDandleMessage switches on. Some codes are written as literals
	 * where they are used instead: 22, 55, 202 and 9997.
	 */
	private static final int RENAME_ACCT = 111;
	private static final int DELETE = 11;
	private final int DOWNLOAD = 77;
	private final int RENAME = 88;
	private static final int TOAST_ERROR = 44;
	private final int TOAST = 99;
	private final int MOVED = 100;
	private final int RENAME_PRJ = 112;
	private final int RENAME_DONE = 113;
	private final int UPDATE_PRJ = 114;

	/**
	 * Rows of the current folder. getFiles replaces this list on every load, so after the first
	 * load it is a separate list from the one backing m_adapter, though both hold the same
	 * entries.
	 */
	private static ArrayList<EntryFile> files = null;

	// UI
	private FilesAdapter m_adapter;
	private Runnable viewOrders;
	/**
	 * One dialog is shared by every operation. Each new operation replaces it, and handler cases
	 * such as TOAST_ERROR, RENAME_DONE, 55 and MOVED dismiss whichever one is current, so they
	 * need it to be non-null.
	 */
	private ProgressDialog prj;

	// Other

	private static SendSpaceService service;
	/**
	 * Assigned in onCreate and used by the worker threads, the handler cases and the static
	 * createDialog to show dialogs and toasts.
	 */
	static Context context;
	/**
	 * The row last picked in onItemClick or createDialog. Rename, download and move read it later,
	 * after their dialogs or child activities return.
	 */
	private static EntryFile f;
	/**
	 * Holds the entry whose delete is in progress, so that case 55 can remove that exact object
	 * once the worker reports success.
	 */
	private static EntryFile ef;
	private static SSMessageHandler handler;
	/**
	 * Pushed when a folder is opened and popped when going up. Each name already ends in "/",
	 * which updateFolderLabel relies on.
	 */
	List<String> folderPathList = new ArrayList<String>();

	/* custom class to hold file info */
	public static class EntryFile implements Serializable,
			Comparable<EntryFile> {
		private static final long serialVersionUID = 2L;
		/**
		 * Display name. Folder names carry a trailing "/", and the parent row is "..".
		 */
		public String name;
		/**
		 * Second line of the row: "Folder", "Size: ..." or "Parent Directory". onKeyDown tests the
		 * last value to detect the parent row.
		 */
		public String data;
		public boolean isFolder;
		/**
		 * Set only for file rows. Every file action reads it, and it is null for folders and the
		 * ".." row.
		 */
		public FileEntry fe;
		public String folder_id;
		/**
		 * Chooses which option menu createDialog shows, and gates rename and delete.
		 */
		public boolean isOwned;
		public boolean isShared;
		public boolean isBusinessShared;

		@Override
		public int compareTo(EntryFile f) {
			// Comparison is case-insensitive in the default locale, so "a.txt" sorts before
			// "B.txt". A null name on this side throws, and a null name on the other side fails
			// inside toLowerCase.
			if (this.name != null)
				return this.name.toLowerCase(Locale.getDefault()).compareTo(
						(f.name.toLowerCase(Locale.getDefault())));
			else
				throw new IllegalArgumentException();
		}
	}

	/* file adapter: set the files to list item */
	public static class FilesAdapter extends ArrayAdapter<EntryFile> implements
			SectionIndexer {
		private ArrayList<EntryFile> items;
		private Context context;

		public FilesAdapter(Context context, int textViewResourceId,
				ArrayList<EntryFile> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. A reused view keeps its old texts, so every field below is set or
			// hidden again for each position.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.uploadedfilesview, null);
			}
			EntryFile o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				TextView dl = (TextView) v.findViewById(R.id.TextView01);
				ImageView ico = (ImageView) v.findViewById(R.id.icon);
				if (tt != null) {
					tt.setText(o.name);
				}
				if (bt != null) {
					bt.setText(o.data);
				}
				if (dl != null) {
					// The ".." entry is not a folder but has no fe, so reading downloads throws,
					// and the catch hides the field.
					try {
						if (o.isFolder == false) {
							dl.setText("Downloads: " + o.fe.downloads);
							dl.setVisibility(View.VISIBLE);
						} else
							dl.setVisibility(View.GONE);
					} catch (Exception e) {
						dl.setVisibility(View.GONE);
					}
				}
				if (ico != null) {
					Icons.setIcon(ico, o.name, o.data, o.isShared,
							o.isBusinessShared, context);
				}
			}
			return v;
		}

		/**
		 * The section methods are stubs: every position maps to section 0, and no section list is
		 * offered.
		 */
		public int getPositionForSection(int arg0) {
			return 0;
		}

		public int getSectionForPosition(int arg0) {
			return 0;
		}

		public Object[] getSections() {
			return null;
		}

	}

	/* handler to communicate between threads and thus update ui */
	static class SSMessageHandler extends Handler {
		/**
		 * Held weakly so that queued messages do not keep a finished activity alive. If the
		 * activity has been collected, the message is dropped.
		 */
		WeakReference<ViewAccountFiles> mAct;

		SSMessageHandler(ViewAccountFiles act) {
			mAct = new WeakReference<ViewAccountFiles>(act);
		}

		public void handleMessage(Message msg) {
			ViewAccountFiles innerAct = mAct.get();
			// Every case is handled on the activity instance. The handler is created on the UI
			// thread in onCreate, so doHandleMessage runs there even when a worker thread posts
			// the message.
			if (innerAct != null)
				innerAct.doHandleMessage(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browsefiles);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		// With no extras, the title is left unchanged.
		if (extras != null) {
			String title = extras.getString("viewtitle");
			if (!StringHelper.isStringEmpty(title))
				setTitle(title);
			else
				setTitle("Files in this account");
		}
		getListView().setOnItemClickListener(this);

		files = new ArrayList<EntryFile>();
		service = ((SendSpaceService) ObjectFile.fileToObject("service.bin",
				context));
		m_adapter = new FilesAdapter(ViewAccountFiles.this,
				R.layout.uploadedfilesview, files);
		handler = new SSMessageHandler(ViewAccountFiles.this);
		getListView().setAdapter(m_adapter);
		getListView().setFastScrollEnabled(true);

		context = this;

		// Id "0" is the root. getFiles adds no ".." row for it.
		browse("0");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the two selected entries are saved. The list itself is reloaded from the server.
		if (f != null)
			outState.putSerializable("f", f);
		if (ef != null)
			outState.putSerializable("ef", ef);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		EntryFile st_f = (EntryFile) savedInstanceState.getSerializable("f");
		// f and ef are static and may still hold values while the process lives, so saved ones are
		// used only when the static fields are null.
		if (st_f != null && f == null)
			f = st_f;
		EntryFile st_ef = (EntryFile) savedInstanceState.getSerializable("ef");
		if (st_ef != null && ef == null)
			ef = st_ef;
	}

	private void updateFolderLabel() {
		// Example: a path list of ["Docs/", "Work/"] gives "/Docs/Work/".
		String label = "/";
		for (String folder : folderPathList)
			label += folder;
		TextView folderView = (TextView) findViewById(R.id.current_folder_text);
		if (folderView != null)
			folderView.setText(label);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filebrowser_actionbar, menu);
		final SearchManager SManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final MenuItem searchMenuItem = (MenuItem) menu
				.findItem(R.id.action_search);
		final SearchView searchViewAction = (SearchView) MenuItemCompat
				.getActionView(searchMenuItem);
		searchViewAction.setSubmitButtonEnabled(true);
		// The search is routed to AccountFileSearch through its searchable info, so a submitted
		// query starts that activity.
		searchViewAction.setSearchableInfo(SManager.getSearchableInfo(new ComponentName(getPackageName(),
				AccountFileSearch.class.getName())));
		searchViewAction.setIconifiedByDefault(false);
		searchViewAction.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				boolean consumed=true;
				// Returning true consumes the submit, so a query such as "ab" only shows the
				// toast. A query such as "abc" returns false and lets the SearchView launch the
				// search.
				if (StringHelper.SafeString(query).length() < 3) {
					Toast.makeText(context,
							"Search text cannot be left blank and must be at least 3 characters long!",
							Toast.LENGTH_LONG).show();

				}
				else
					consumed=false;
				return consumed;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_search:

			// Consumed without action, because the expanded SearchView handles input itself.
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	private void browse(final String id) {
		// Clears whatever list files currently points to. The new adapter below is then backed by
		// this emptied list until returnRes fills it.
		files.clear();
		service = ((SendSpaceService) ObjectFile.fileToObject("service.bin",
				context));
		m_adapter = new FilesAdapter(ViewAccountFiles.this,
				R.layout.uploadedfilesview, files);
		getListView().setAdapter(m_adapter);
		viewOrders = new Runnable() {
			@Override
			public void run() {
				FolderEntry e;
				try {
					// Runs off the UI thread. getFiles then loads the contents and always
					// schedules returnRes.
					e = Folders.getFolderInfo(context, service, id);
					getFiles(e);
				} catch (Exception e1) {
					Log.e("Sendspace", "ViewAccountFiles", e1);
					Message m = new Message();
					m.what = TOAST_ERROR;
					Bundle b = new Bundle();
					b.putString(
							"msg",
							"An error has occurred while trying to retrieve files. If this error presists please re-login!");
					m.setData(b);
					handler.sendMessage(m);
				}
			}
		};
		Thread thread = new Thread(null, viewOrders, "MagentoBackground");
		thread.start();
		// The dialog is created after the thread starts, but any message or returnRes from the
		// worker runs on the UI thread only after browse returns, so prj is already set when it is
		// dismissed.
		prj = new ProgressDialog(context);
		prj.setIndeterminate(true);
		prj.setTitle("Please Wait...");
		prj.setMessage("Getting file list");
		prj.setIcon(context.getResources().getDrawable(R.drawable.info));
		prj.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With an empty list, finish is called, and the read of files.get(0) below then throws
			// and lands in the catch.
			if (files == null || files.isEmpty())
				finish();

			try {
				// The ".." row is always first when present, and its folder_id is the parent, so
				// Back goes up one level. At the root, Back ends the activity.
				if (files.get(0).data.equalsIgnoreCase("parent directory")) {
					if (folderPathList.size() > 0)
						folderPathList.remove(folderPathList.size() - 1);
					browse(files.get(0).folder_id);

				} else
					finish();
			} catch (Exception e) {
				finish();
			}
		}
		return false;
	}

	/* handle the ui thread msgs */
	void doHandleMessage(Message msg) {
		switch (msg.what) {

		case DELETE:
			if (!isFinishing()) {
				final Bundle b = msg.getData();
				// This local shadows the static f. It is the entry that was put in the bundle when
				// the delete was chosen.
				final EntryFile f = (EntryFile) b.getSerializable("file");
				DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Message m = new Message();
						// Code 22 runs the delete on a worker thread.
						m.what = 22;
						Bundle b = new Bundle();
						b.putSerializable("file", f);
						m.setData(b);
						handler.sendMessage(m);
					}
				};

				AlertDialog alert = new AlertDialog.Builder(context)
						.setTitle("Delete File?")
						.setMessage(
								"Are you sure you want to delete " + f.name
										+ "?")
						.setIcon(
								context.getResources().getDrawable(
										R.drawable.question))
						.setPositiveButton("Yes", yes).setNegativeButton("No",
								null).show();
			}
			break;

		case TOAST_ERROR:
			// Dismisses the dialog of whichever operation failed, so every poster of this code
			// must have created prj first.
			prj.dismiss();
			Toast.makeText(context, msg.getData().getString("msg"),
					Toast.LENGTH_SHORT).show();
			break;

		case 9997:
			// Download-info failures arrive here with the exception message under "data".
			Toast.makeText(context, msg.getData().getString("data"),
					Toast.LENGTH_LONG).show();
			break;

		case RENAME_ACCT:
			final Bundle b = msg.getData();

			final AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("Rename File");
			String tmp = "";
			// The extension is taken from the last dot: "report.final.pdf" gives ".pdf". A name
			// without a dot makes substring(-1) throw, so ext stays "".
			try {
				tmp = b.getString("name").substring(
						b.getString("name").lastIndexOf("."));
			} catch (Exception e) {
			}
			final String ext = tmp;
			alert.setMessage("Note: File extension automatically added!");
			final EditText input = new EditText(context);
			input.setSingleLine(true);
			alert.setView(input);
			alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final String value = input.getText().toString();
					// An empty name shows the toast and reposts RENAME_ACCT with the same bundle,
					// which opens the dialog again.
					if (value.length() == 0) {
						Toast.makeText(context,
								"File name cannot be left blank!",
								Toast.LENGTH_SHORT).show();
						Message m = new Message();
						m.what = RENAME_ACCT;
						m.setData(b);
						handler.sendMessage(m);
					} else {

						Runnable r = new Runnable() {
							public void run() {
								try {
									// Renames the static f, the same object as the list row, so
									// changing name and fe in place lets RENAME_DONE's refresh
									// show the new name without a reload.
									FileEntry ee = Files.RenameFile(context,
											service, ViewAccountFiles.f.fe, value + ext);
									ViewAccountFiles.f.name = value + ext;
									ViewAccountFiles.f.fe = ee;
								} catch (Exception e) {
									e.printStackTrace();
									Message m = new Message();
									Bundle b = new Bundle();
									b.putString("msg",
											"An error occured while renaming!");
									m.setData(b);
									m.what = TOAST_ERROR;
									handler.sendMessage(m);
								} finally {
									// Sent in finally so the progress dialog is dismissed on both
									// success and failure. On failure, TOAST_ERROR is queued ahead
									// of it.
									handler.sendEmptyMessage(RENAME_DONE);
								}
							}
						};
						Thread thread = new Thread(null, r, "MagentoBackground");
						// Posted before the worker starts, so RENAME_PRJ creates the dialog that
						// TOAST_ERROR and RENAME_DONE later use.
						handler.sendEmptyMessage(RENAME_PRJ);
						thread.start();
					}
				}
			});

			alert.setNegativeButton("Cancel", null);
			alert.show();

			break;

		case RENAME_PRJ:
			// Replaces prj, which TOAST_ERROR and RENAME_DONE then dismiss.
			prj = new ProgressDialog(context);
			prj.setIndeterminate(true);
			prj.setTitle("Please Wait...");
			prj.setMessage("Renaming File...");
			prj.setIcon(context.getResources().getDrawable(R.drawable.info));
			prj.show();

			break;

		case RENAME_DONE:

			m_adapter.notifyDataSetChanged();
			prj.dismiss();
			break;

		case TOAST:

			// Replaces the text of the current progress dialog, with no null check.
			prj.setMessage(msg.getData().getString("msg"));

			break;

		case 22:
			final EntryFile f = (EntryFile) msg.getData().getSerializable("file");

			ef = f;
			Runnable r = new Runnable() {

				public void run() {
					try {

						// A false return and an exception both report through TOAST_ERROR. Only
						// success posts 55.
						if (Files.deleteFile(context, service, f.fe)) {
							Message m = new Message();
							// 55 removes the entry from the list.
							m.what = 55;
							handler.sendMessage(m);
						} else {
							Message m = new Message();
							m.what = TOAST_ERROR;
							Bundle b = new Bundle();
							b.putString("msg", "The file could not be deleted!");
							m.setData(b);
							handler.sendMessage(m);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message m = new Message();
						m.what = TOAST_ERROR;
						Bundle b = new Bundle();
						b.putString("msg",
								"The following error has occured: "
										+ e.getMessage());
						m.setData(b);
						handler.sendMessage(m);
					}
				}
			};
			Thread thread = new Thread(null, r, "MagentoBackground");
			thread.start();
			// This is set before any worker message is handled, because those messages queue
			// behind this case on the UI thread.
			prj = new ProgressDialog(context);
			prj.setIndeterminate(true);
			prj.setTitle("Please Wait...");
			prj.setMessage("Deleting file...");
			prj.setIcon(context.getResources().getDrawable(R.drawable.info));
			prj.show();

			break;

		case 55:
			prj.dismiss();
			// EntryFile does not override equals, so remove only drops the entry that is the same
			// object as ef, from both lists.
			m_adapter.remove(ef);
			files.remove(ef);
			m_adapter.notifyDataSetChanged();

			break;

		case DOWNLOAD:
			// Posted from onActivityResult with the DirChooser result. Its "data" extra is the
			// chosen directory.
			final Bundle b1 = msg.getData();
			Runnable r1 = new Runnable() {
				public void run() {
					try {
						String dd = b1.getString("data");
						// Uses the id and password of the static f chosen in createDialog. The
						// result is sent as code 202, carrying the size, url, name and target dir.
						SimpleFileInfo e = DownloadInfo.getDownloadInfo(
								context, service, ViewAccountFiles.f.fe.fileID(),
								ViewAccountFiles.f.fe.filePassword());
						try {
							if (prj.isShowing())
								prj.dismiss();
						} catch (Exception iee) {
							iee.printStackTrace();
						}

						Bundle b = new Bundle();
						b.putLong("size", e.fileSize());
						b.putString("url", e.url());
						b.putString("name", e.name());
						b.putString("dir", dd);
						IPCMessage.Send(handler, 202, b);
					} catch (Exception e) {
						e.printStackTrace();
						if (prj != null)
							prj.dismiss();
						Message m = new Message();
						Bundle b = new Bundle();
						m.what = 9997;
						b.putString("data", e.getMessage());
						m.setData(b);
						handler.sendMessage(m);
					}
				}
			};
			Thread thread1 = new Thread(null, r1, "MagentoBackground");
			// Unlike the other operations, the dialog is shown before the thread starts.
			prj = new ProgressDialog(context);
			prj.setIndeterminate(true);
			prj.setTitle("Please Wait...");
			prj.setMessage("Getting download info...");
			prj.setIcon(context.getResources().getDrawable(R.drawable.info));
			prj.show();
			thread1.start();

			break;

		case 202:
			if (!isFinishing()) {
				final Bundle b2 = msg.getData();
				String destination = b2.getString("dir");
				Long size = b2.getLong("size");
				// A negative free-space result skips the check. Example: size 5,000,000 with
				// 3,000,000 free shows the not-enough-space notice.
				Long freeSpace = Helper.getFreeSpaceAt(destination);
				if (freeSpace >= 0 && size > freeSpace) {
					Helper.notEnoughSpace(context, null);
				} else {
					String name = b2.getString("name");
					// The path is destination and name joined as they are, so the dir string from
					// the chooser is used with its own trailing separator.
					if (new File(destination + name).exists()) {
						DialogInterface.OnClickListener rename = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Message m = new Message();
								m.what = RENAME;
								m.setData(b2);
								handler.sendMessage(m);
							}
						};
						// Overwrite passes the bundle unchanged, so DownloadFile saves under the
						// existing name.
						DialogInterface.OnClickListener cont = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent(context,
										DownloadFile.class);
								i.putExtras(b2);
								startActivity(i);
								finish();
							}
						};
						new AlertDialog.Builder(context)
								.setTitle("File Already Exists!")
								.setMessage(
										"\""
												+ name
												+ "\" already exists! Would you like to rename file?")
								.setIcon(
										context.getResources().getDrawable(
												R.drawable.alert))
								.setPositiveButton("Rename", rename)
								.setNegativeButton("Cancel", null)
								.setNeutralButton("Overwrite", cont).show();
					} else {
						Intent i = new Intent(context, DownloadFile.class);
						i.putExtras(b2);
						startActivity(i);
						finish();
					}
				}
			}
			break;

		case RENAME:
			// This renames only the local target name for the download, not the file on the
			// server. The same extension rule as RENAME_ACCT applies.
			final Bundle b4 = msg.getData();

			AlertDialog.Builder alert4 = new AlertDialog.Builder(context);
			alert4.setTitle("Rename File");
			String tmp4 = "";
			try {
				tmp4 = b4.getString("name").substring(
						b4.getString("name").lastIndexOf("."));
			} catch (Exception e) {
			}
			final String ext4 = tmp4;
			alert4.setMessage("Note: File extension automatically added!");
			final EditText input4 = new EditText(context);
			input4.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			input4.setSingleLine(true);
			alert4.setView(input4);
			alert4.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final String value = input4.getText().toString();
					if (value.length() == 0) {
						Toast.makeText(context,
								"File name cannot be left blank!",
								Toast.LENGTH_SHORT).show();
						Message m = new Message();
						m.what = RENAME;
						m.setData(b4);
						handler.sendMessage(m);
					} else if (new File(b4.getString("dir") + value + ext4)
							.exists()) {
						Toast.makeText(context,
								"File by that name already exists!",
								Toast.LENGTH_SHORT).show();
						Message m = new Message();
						m.what = RENAME;
						m.setData(b4);
						handler.sendMessage(m);
					} else {
						if (new File(b4.getString("dir") + value + ext4)
								.exists()) {
							Toast.makeText(context,
									"File by that name already exists!",
									Toast.LENGTH_SHORT).show();
							Message m = new Message();
							m.what = RENAME;
							m.setData(b4);
							handler.sendMessage(m);
						} else {
							// Only the name changes in the bundle. The size, url and dir are kept
							// for DownloadFile.
							b4.putString("name", value + ext4);
							Intent i = new Intent(context, DownloadFile.class);
							i.putExtras(b4);
							startActivity(i);
							finish();
						}
					}

				}
			});

			alert4.setNegativeButton("Cancel", null);
			alert4.show();
			break;

		case MOVED:
			prj.dismiss();
			Toast.makeText(context, "File Moved!", Toast.LENGTH_LONG).show();
			// Both lists hold the same entries, so the moved file's row is removed from each. It is
			// found by file id, since a file moved from a search hit is no row of this list.
			for (EntryFile e : files)
				if (e.fe != null && e.fe.fileID().equals(ViewAccountFiles.f.fe.fileID())) {
					m_adapter.remove(e);
					files.remove(e);
					m_adapter.notifyDataSetChanged();
					// The break stops the loop right after the list is modified, so the for-each
					// never advances over the changed list.
					break;
				}
			break;

		case UPDATE_PRJ:
			// Guarded, unlike TOAST, so an update after the dialog is gone is ignored.
			if (prj != null && prj.isShowing())
				prj.setMessage(msg.getData().getString("msg"));
			break;
		}
	}

	/* ends the activity; used as a view click handler */
	public void back(View view) {
		finish();
	}

	/*
	 * runs on the ui thread once the folder contents are loaded: updates the
	 * folder label, fills the adapter and dismisses the progress dialog
	 */
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			updateFolderLabel();
			if (files != null && files.size() > 0) {
				m_adapter.notifyDataSetChanged();
				// The entries are copied into the adapter, whose own list browse emptied. Each add
				// also appends to that list, while files remains the separate list that onKeyDown
				// and MOVED read.
				for (int i = 0; i < files.size(); i++)
					m_adapter.add((ViewAccountFiles.EntryFile) files.get(i));
			}
			try {
				prj.dismiss();
			} catch (Exception e) {

			}
			m_adapter.notifyDataSetChanged();
		}
	};

	private void getFiles(FolderEntry e) {
		try {
			// Runs on the worker thread. A new list is built here so that the adapter's list is
			// changed only on the UI thread, in returnRes.
			files = new ArrayList<EntryFile>();
			List<EntryFile> dir = new ArrayList<ViewAccountFiles.EntryFile>();
			List<EntryFile> file = new ArrayList<ViewAccountFiles.EntryFile>();

			FolderContentsEntry me = Folders.getFolderContents(context, service,
					e);
			for (FolderEntry f1 : me.getFolders()) {
				EntryFile fe = new EntryFile();
				// The "/" suffix is what makes updateFolderLabel produce a slash-separated path.
				fe.name = f1.getName() + "/";
				fe.data = "Folder";
				fe.isFolder = true;
				fe.isBusinessShared = f1.isBusinessShared();
				fe.isOwned = f1.isOwned();
				fe.isShared = f1.isShared();
				fe.folder_id = f1.folderID();
				dir.add(fe);
			}
			for (FileEntry fe : me.getFiles()) {
				EntryFile f = new EntryFile();
				f.isFolder = false;
				f.name = fe.fileName();
				f.isOwned = fe.isOwned();
				f.isBusinessShared = fe.isBusinessShared();
				// The sharing flag of a file row comes from the containing folder e, not from the
				// file entry.
				f.isShared = e.isShared();
				f.data = "Size: "+ Formatter.formatFileSize(context, fe.fileSize());
				f.fe = fe;
				file.add(f);
			}
			// Folders and files are sorted apart and then joined, so every folder comes before any
			// file, and each group is alphabetical.
			Collections.sort(dir);
			Collections.sort(file);
			files.addAll(dir);
			files.addAll(file);
			if (!e.folderID().equalsIgnoreCase("0")) {
				// The ".." row has isFolder false and no fe. It is inserted after sorting so that
				// it stays at index 0, where onKeyDown looks for it.
				EntryFile fe = new EntryFile();
				fe.name = "..";
				fe.data = "Parent Directory";
				fe.folder_id = e.getParentFolderID();
				files.add(0, fe);
			}

		} catch (Exception ex) {
			// A failure before the groups are merged leaves files empty and is told. returnRes
			// still runs, so the progress dialog is dismissed.
			ex.printStackTrace();
			IPCMessage.Send(handler, TOAST_ERROR, "msg", "An error has occurred while trying to retrieve files. If this error presists please re-login!");
		}
		runOnUiThread(returnRes);
	}

	/* on item click open folders, go up on "..", or display options for a file */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Stored in the static f, which the later rename, download and move steps read.
		f = (EntryFile) getListView().getItemAtPosition(position);
		if (f != null) {
			if (f.isFolder) {
				folderPathList.add(f.name);
				browse(f.folder_id);
			} else if (f.name.equalsIgnoreCase("..")) {
				if (folderPathList.size() > 0)
					folderPathList.remove(folderPathList.size() - 1);
				browse(f.folder_id);
			} else
				ViewAccountFiles.createDialog(position, this.getListView(),
						ViewAccountFiles.this);
		}

	}

	public static void createDialog(final int pos, final ListView l,
			Context context) {
		// Item indexes follow these arrays. Owned: 0 Download, 1 Rename, 2 Move, 3 Email, 4 Share,
		// 5 Info, 6 Delete, 7 Cancel.
		final CharSequence[] sequences = { "Download", "Rename", "Move",
				"Email via SendSpace", "Share", "View Info", "Delete File",
				"Cancel" };

		final CharSequence[] notOwnedItems = { "Download",
				"Email via SendSpace", "Share", "View Info", "Cancel" };
		f = (EntryFile) l.getItemAtPosition(pos);
		int RENAME_ID;
		// For files not owned, rename, move and delete get ids from 1001 to 1003, which no index
		// of the five-item list can match, so those actions cannot be chosen. Email, share and
		// info shift down to 1, 2 and 3.
		if (f.isOwned)
			RENAME_ID = 1;
		else
			RENAME_ID = 1001;

		int MOVE_ID;
		if (f.isOwned)
			MOVE_ID = 2;
		else
			MOVE_ID = 1002;

		int EMAIL_ID;
		if (f.isOwned)
			EMAIL_ID = 3;
		else
			EMAIL_ID = 1;

		int SHARE_ID;
		if (f.isOwned)
			SHARE_ID = 4;
		else
			SHARE_ID = 2;

		int INFO_ID;
		if (f.isOwned)
			INFO_ID = 5;
		else
			INFO_ID = 3;

		int DELETE_ID;
		if (f.isOwned)
			DELETE_ID = 6;
		else
			DELETE_ID = 1003;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("File Options");
		builder.setIcon(context.getResources().getDrawable(R.drawable.question));
		CharSequence[] sequences1 = null;
		if (!f.isOwned)
			sequences1 = notOwnedItems;
		else
			sequences1 = sequences;

		final int renameItem = RENAME_ID;
		final int moveItem = MOVE_ID;
		final int emailItem = EMAIL_ID;
		final int shareItem = SHARE_ID;
		final int infoItem = INFO_ID;
		final int deleteItem = DELETE_ID;
		builder.setItems(sequences1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(context);
				db.open();

				// Download is index 0 in both lists. The save dir is picked first, and request
				// code 0 returns through onActivityResult as DOWNLOAD.
				if (item == 0) {
					if (f != null && f.fe != null) {
						Intent i = new Intent(context, DirChooser.class);
						Bundle b = new Bundle();
						b.putString("viewtitle", "Save location");
						i.putExtras(b);
						((Activity) context).startActivityForResult(i, 0);
					}
				} else if (item == renameItem) {
					if (f != null && f.fe != null && f.isOwned) {
						Message m = new Message();
						m.what = RENAME_ACCT;
						Bundle b = new Bundle();
						b.putString("name", f.name);
						m.setData(b);
						handler.sendMessage(m);
					}
				} else if (item == moveItem) {
					// The chosen target folder returns under request code 3, which runs the move.
					Intent i = new Intent(context, AccountFolders.class);
					Bundle b = new Bundle();
					b.putSerializable("service", service);
					i.putExtras(b);
					((Activity) context).startActivityForResult(i, 3);
				} else if (item == emailItem) {

					if (service == null)
						Toast.makeText(context,
										"Must be logged in to use SendSpace email.",
										Toast.LENGTH_SHORT).show();
					else {
						if (f != null && f.fe != null) {
							Intent emailIntent = new Intent(context,
									EmailActivity.class);
							emailIntent.putExtra(
									"com.app.sendspace.mobile.FILENAME",
									f.fe.fileName());
							emailIntent.putExtra("com.app.sendspace.mobile.FILEID",
									f.fe.fileID());
							context.startActivity(emailIntent);
						}
					}
				} else if (item == shareItem) {
					if (f != null && f.fe != null) {
						SystemHelper.StartTextShareActivity(context,
								f.fe.downloadPageURL());
					} else
						Toast.makeText(context,
										"Unable to access file link to share.",
										Toast.LENGTH_SHORT).show();

				} else if (item == infoItem) {
					if (f != null && f.fe != null) {
						Intent i = new Intent(context, UploadResults.class);
						Bundle b = new Bundle();
						b.putInt("downloads", f.fe.downloads);
						b.putString("name", f.fe.fileName());
						b.putString("des", f.fe.description());
						b.putString("size",
								Formatter.formatFileSize(context,
										f.fe.fileSize()));
						b.putString("time", f.fe.uploadTime());
						b.putString("folder", f.fe.folderID());
						b.putString("pass", f.fe.filePassword());
						b.putString("dd", f.fe.directDownloadURL());
						b.putString("download", f.fe.downloadPageURL());
						b.putString("delete", f.fe.deletePageURL());
						b.putString("com.app.sendspace.mobile.FILEID",
								f.fe.fileID());
						b.putBoolean("com.app.sendspace.mobile.ISOWNED", f.fe.isOwned());
						i.putExtras(b);
						context.startActivity(i);

					}
				} else if (item == deleteItem) {
					// Only posts DELETE, which asks for confirmation before anything is removed.
					if (f != null && f.isOwned) {
						Message m = new Message();
						m.what = DELETE;
						Bundle b = new Bundle();
						b.putSerializable("file", f);
						m.setData(b);
						handler.sendMessage(m);
					}
				}
				db.close();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				Message m = new Message();
				m.what = DOWNLOAD;
				// The chooser's extras are passed on whole. DOWNLOAD reads the chosen dir from
				// "data".
				m.setData(data.getExtras());
				handler.sendMessage(m);
			}
			break;
		case 3:
			if (resultCode == Activity.RESULT_OK) {
				final Bundle b = data.getExtras();

				// Compares against the folder recorded in the file entry, so choosing the file's
				// own folder starts no request.
				if (f.fe.folderID().equalsIgnoreCase(b.getString("folder")))
					Toast.makeText(this,
							"Selected folder is same folder that the file is already in!",
							Toast.LENGTH_LONG).show();
				else {
					Runnable r = new Runnable() {
						public void run() {
							try {
								FileEntry ff = Files.moveToFolder(context,
										service, f.fe, b.getString("folder"));
								// The entry returned by the server replaces fe in place. MOVED
								// then removes the row by file id.
								f.fe = ff;
								handler.sendEmptyMessage(MOVED);
							} catch (Exception e) {
								e.printStackTrace();
								Message m = new Message();
								m.what = TOAST_ERROR;
								Bundle bb = new Bundle();
								bb.putString("msg",
										"The following error occured: "
												+ e.getMessage());
								m.setData(bb);
								handler.sendMessage(m);
							}

						}
					};
					Thread thread = new Thread(null, r, "MagentoBackground");
					thread.start();
					// As in browse, the worker's MOVED or TOAST_ERROR message is handled only
					// after this assignment, so it finds the new dialog.
					prj = new ProgressDialog(context);
					prj.setIndeterminate(true);
					prj.setTitle("Please Wait...");
					prj.setMessage("Moving file...");
					prj.setIcon(context.getResources().getDrawable(R.drawable.info));
					prj.show();
				}
			}
			break;
		}
	}
}
