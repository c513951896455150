/*
 * Shows the vault's items in a list, lets the user open, edit or delete them, and reports whether
 * the true time is known. When the bound service is ready, onServiceReady loads the items in the
 * background into an ItemAdapter, registers this activity as a listener so onItemAdded,
 * onItemChanged and onItemRemoved keep the adapter in step, and builds the share intent. One
 * handler drives two loops: a once-a-second ticker that refreshes the clock title and the time
 * left, and an updateWarnings recheck every 2.5 s until unlocking is available. Deleting takes two
 * steps: a swipe or the popup menu marks a row pending, which shows a confirm overlay whose delete
 * button removes the item.
 */
package de.soltavio.timevault;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Toast;

import apprater.AppRater;
import de.soltavio.timevalut.R;
import de.soltavio.timevault.dialog.WhatsNewDialog;
import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.service.TimeVaultImpl;
import de.soltavio.timevault.service.TimeVaultStore.TimeVaultListener;
import de.soltavio.timevault.service.TimeVaultStore.UnlockAvailability;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends ServiceBoundActivity implements TimeVaultListener {
	/**
	 * Short time format, rebuilt by updateTimeFormat in onCreate and whenever the locale or time
	 * zone changes, so the clock title follows the current settings.
	 */
	private DateFormat timeFormat;
	private RecyclerView listView;
	private Intent shareIntent;
	private ItemAdapter adapter;
	private ItemViewBinder renderer;
	/**
	 * Guards updateWarnings so that at most one delayed recheck is queued at a time; the queued
	 * Runnable clears it before rechecking.
	 */
	private boolean retryScheduled;
	/**
	 * Null until onCreateOptionsMenu runs, which is why updateTimeTitle returns early.
	 */
	private MenuItem timeMenuItem;
	private Handler handler = new Handler();
	/**
	 * Registered in onCreate for locale and time zone changes, and unregistered in onDestroy.
	 */
	private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTimeFormat();
		}
	};
	/**
	 * True between onResume and onPause. Binds made while not resumed skip the release highlight
	 * and leave the newly released flag set, so the highlight plays later when the user can see
	 * it.
	 */
	private boolean resumed = false;
	/**
	 * onCreateOptionsMenu and onServiceReady can run in either order, so each one passes the share
	 * intent to the provider if the provider already exists.
	 */
	private ShareActionProvider shareProvider = null;

	private void updateTimeFormat() {
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	}

	public void addImage(View view) {
		startActivity(new Intent(this, AddImageActivity.class));
	}

	/**
	 * Picks the message in the same order as updateTimeTitle: unknown unless availability is yes,
	 * vague if the clocks differ by more than 5 s, otherwise correct. With no service, no toast is
	 * shown.
	 */
	private void showTrueTimeToast() {
		String text = null;
		if (service != null) {
			if (service.getAvailability() != UnlockAvailability.yes) {
				text = getString(R.string.true_time_is_unknown);
			} else if (isTimeVague()) {
				text = getString(R.string.true_time_is_vague);
			} else {
				text = getString(R.string.system_time_is_correct);
			}
		}

		if (text != null) {
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Compares the version name stored under "version" in "mainPrefs" with the installed one. On a
	 * mismatch it stores the new name and shows the dialog, so the dialog appears once per version
	 * change. It returns true in that case so onCreate skips the rating prompt, and it returns
	 * false if the package info cannot be found.
	 */
	private boolean showWhatsNewIfUpdated() {
		boolean shown = false;
		SharedPreferences prefs = getSharedPreferences("mainPrefs", MODE_PRIVATE);
		String lastVersionName = prefs.getString("version", "0.00");
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (!pInfo.versionName.equals(lastVersionName)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("version", pInfo.versionName);
				editor.apply();
				WhatsNewDialog dialog = new WhatsNewDialog();
				dialog.show(getSupportFragmentManager(), "whatsnew");
				shown = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return shown;
	}

	/**
	 * Pairs an Item with its row's pending-deletion flag. The flag lives in the adapter's list
	 * rather than in the view holder, so it stays with the item when holders are recycled.
	 */
	class ItemState {
		private boolean deletionPending = false;

		Item item;

		ItemState(Item item) {
			this.item = item;
		}
	}

	/**
	 * Keeps the ItemStates in display order and binds each one through the shared ItemViewBinder,
	 * using unlock times from the service.
	 */
	class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
		private final List<ItemState> items = new ArrayList<>();

		public ItemAdapter(List<Item> items) {
			for (Item item : items) {
				this.items.add(new ItemState(item));
			}
			// Ids come from Item.getId in getItemId, so RecyclerView can match rows to items
			// across inserts and removals.
			setHasStableIds(true);
		}

		/**
		 * Removes the row from the adapter first and then asks the service to remove the item. If
		 * the service then reports the removal through onItemRemoved, removeItem finds no match
		 * and does nothing.
		 */
		private void deleteItem(ItemViewHolder holder) {
			items.remove(holder.getAdapterPosition());
			notifyItemRemoved(holder.getAdapterPosition());
			service.removeItem(holder.itemState.item);
		}

		/**
		 * Linear search by id that returns -1 when the item is absent. For example, with ids [4,
		 * 9], searching for 9 gives 1, while searching for 5 ends with i equal to the size, 2, and
		 * returns -1.
		 */
		private int indexOfItem(Item item) {
			int i;
			for (i = 0; i < items.size(); i++) {
				if (items.get(i).item.getId() == item.getId()) {
					break;
				}
			}
			if (i == items.size()) {
				i = -1;
			}
			return i;
		}

		@Override
		public void onBindViewHolder(final ItemViewHolder holder, int position) {
			final ItemState itemState = items.get(position);
			// Storing the state on the holder lets the click, long-click and swipe handlers act on
			// the item this holder shows now.
			holder.itemState = itemState;
			renderer.bindItem(holder.container, itemState.item, service.getUnlockTime(itemState.item));

			// One-time highlight: the whole row's background fades from opaque green to
			// transparent over 2000 ms. The flag is then cleared so later binds do not replay it.
			if (resumed && itemState.item.isNewlyReleased()) {
				final ValueAnimator colorAnimation = new ValueAnimator();
				colorAnimation.setIntValues(Color.parseColor("#ff00ff00"), Color.parseColor("#0000ff00"));
				colorAnimation.setEvaluator(new ArgbEvaluator());
				final View allView = holder.container.findViewById(R.id.all);
				colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						allView.setBackgroundColor((Integer) colorAnimation.getAnimatedValue());
					}
				});
				colorAnimation.setDuration(2000);
				colorAnimation.start();
				itemState.item.setNewlyReleased(false);
			}

			// The overlay is inflated lazily on the first pending bind and reused afterwards. It
			// is hidden again when the row is not pending, because a recycled holder may still
			// carry it.
			View overlay = holder.container.findViewById(R.id.vDeletionPendingOverlay);
			if (holder.itemState.deletionPending) {
				if (overlay == null) {
					overlay = getLayoutInflater().inflate(R.layout.main_list_dismiss_confirm_view, holder.container, false);
					holder.container.addView(overlay);
					// Tapping either the overlay itself or its Cancel button clears the flag and
					// rebinds the row, which hides the overlay.
					View.OnClickListener cancelHandler = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							holder.itemState.deletionPending = false;
							ItemAdapter.this.notifyItemChanged(holder.getAdapterPosition());
						}
					};
					overlay.setOnClickListener(cancelHandler);
					overlay.findViewById(R.id.btnCancel).setOnClickListener(cancelHandler);
				}

				// The delete listener is set again on every bind, while the cancel listener is set
				// only when the overlay is first created and clears the item the holder shows now.
				Button deleteButton = overlay.findViewById(R.id.btnDelete);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adapter.deleteItem(holder);
					}
				});

				// Moves a row that ItemTouchHelper swiped aside back into place, so the overlay
				// covers it.
				holder.container.setTranslationX(0);
				overlay.setVisibility(View.VISIBLE);
			} else if (overlay != null) {
				overlay.setVisibility(View.GONE);
			}
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// The listeners are set once per holder and delegate to the holder, which reads
			// whatever itemState it holds when clicked.
			final ItemViewHolder holder = new ItemViewHolder((ViewGroup) inflater.inflate(R.layout.main_list_item, parent, false));
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					holder.onItemClick(view);
				}
			});
			holder.container.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return holder.onItemLongClick(view);
				}
			});
			return holder;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).item.getId();
		}

		/**
		 * Puts the item at its place in the service's order, latest release first.
		 */
		public void addItem(Item item) {
			// Walks past every item whose show time is not before the new one, so an item with an
			// equal time goes after the existing ones. For example, with times 12:00 and 10:00, a
			// new 11:00 item stops at index 1.
			int index = 0;
			while (index < items.size() && !items.get(index).item.getShowTime().before(item.getShowTime())) {
				index++;
			}
			items.add(index, new ItemState(item));
			notifyItemInserted(index);
		}

		public void removeItem(Item itemToRemove) {
			int index = indexOfItem(itemToRemove);
			if (index >= 0) {
				items.remove(index);
				notifyItemRemoved(index);
			}
		}

		/**
		 * Rebinds only a row that is on screen; rows off screen are bound when they scroll in. The
		 * position is used as given by the caller.
		 */
		public void refreshItemAt(int position) {
			ItemViewHolder holder = (ItemViewHolder) listView.findViewHolderForAdapterPosition(position);
			if (holder != null) {
				Item item = items.get(position).item;
				renderer.bindItem(holder.container, item, service.getUnlockTime(item));
			}
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			ItemState itemState;
			ViewGroup container;

			public ItemViewHolder(ViewGroup container) {
				super(container);
				this.container = container;
			}

			/**
			 * Opens the viewer when the service says the item can be unlocked, and otherwise opens
			 * the editor, passing the item id as "id". An error while checking is shown as a toast
			 * instead.
			 */
			public void onItemClick(View view) {
				try {
					if (service.canUnlock(itemState.item)) {
						Intent intent = new Intent(MainActivity.this, ShowImageActivity.class);
						intent.putExtra("id", itemState.item.getId());
						startActivity(intent);
					} else {
						Intent intent = new Intent(MainActivity.this, EditImageActivity.class);
						intent.putExtra("id", itemState.item.getId());
						startActivity(intent);
					}
				} catch (TimeVaultException | IOException error) {
					Toast.makeText(MainActivity.this, getString(R.string.error_finding_out_if) + error.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			/**
			 * Hide again appears only for items already shown and Edit only for the others; both
			 * open the editor. Delete marks the row pending rather than removing the item.
			 */
			public boolean onItemLongClick(View view) {
				final PopupMenu menu = new PopupMenu(MainActivity.this, view);
				menu.inflate(R.menu.main_item_popup);
				menu.getMenu().findItem(R.id.miHideAgain).setVisible(itemState.item.isShown());
				menu.getMenu().findItem(R.id.miEdit).setVisible(!itemState.item.isShown());
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.miHideAgain:
							case R.id.miEdit:
								Intent intent = new Intent(MainActivity.this, EditImageActivity.class);
								intent.putExtra("id", itemState.item.getId());
								startActivity(intent);
								return true;
							case R.id.miDelete:
								setDeletionPending(true);
								return false;
							default:
								return false;
						}
					}
				});
				menu.show();
				return true;
			}

			/**
			 * Acts only on a real change of state, so calling it again with the current value does
			 * not trigger a rebind.
			 */
			public void setDeletionPending(boolean pending) {
				if (!itemState.deletionPending && pending) {
					itemState.deletionPending = true;
					container.setTranslationX(0);
					ItemAdapter.this.notifyItemChanged(getAdapterPosition());
				} else if (itemState.deletionPending && !pending) {
					itemState.deletionPending = false;
					container.setTranslationX(0);
					ItemAdapter.this.notifyItemChanged(getAdapterPosition());
				}
			}
		}
	}

	private boolean isTimeVague() {
		// True when the true time and the system clock differ by more than 5000 ms. For
		// example, 10:00:07 against 10:00:00 is 7000 ms, which counts as vague.
		return Math.abs(service.getTrueTime() - System.currentTimeMillis()) > TimeUnit.SECONDS.toMillis(5);
	}

	/**
	 * Update the current time in the Time menu item.
	 */
	private void updateTimeTitle() {
		if (timeMenuItem == null) {
			return;
		}

		// The title stays empty when there is no service or the clock agrees within 5 s. It shows
		// "??:??" while unlock availability is anything but yes, and the true time only when the
		// clock is vague.
		String title = "";
		// With no service, or with the clock within 5 s, the title stays empty.
		if (service != null) {
			if (service.getAvailability() != UnlockAvailability.yes) {
				title = "??:??";
			} else if (isTimeVague()) {
				title = timeFormat.format(new Date(service.getTrueTime()));
			}
		}
		timeMenuItem.setTitle(title);
	}

	/**
	 * Update the time left of the rows on screen.
	 */
	private void updateTimesLeft() {
		// Rebinds only the visible children, and only their time-left part through bindTimeLeft,
		// which is all the once-a-second ticker needs.
		if (service == null) {
			return;
		}
		for (int i = 0; i < listView.getChildCount(); i++) {
			ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder) listView.getChildViewHolder(listView.getChildAt(i));
			renderer.bindTimeLeft(holder.container, holder.itemState.item, service.getUnlockTime(holder.itemState.item));
		}
	}

	/**
	 * Load the images in the background and update the UI.
	 */
	private void loadItems() {
		if (service == null) {
			return;
		}
		// The service is listed off the UI thread. A ParseException is carried back in the
		// AsyncResult and shown as a toast on the UI thread. Each load replaces the adapter with a
		// fresh one, so pending-deletion flags start cleared again.
		new AsyncTask<Void, Void, AsyncResult<List<Item>>>() {
			@Override
			protected AsyncResult<List<Item>> doInBackground(Void... params) {
				try {
					return new AsyncResult<List<Item>>(service.listItems());
				} catch (ParseException e) {
					return new AsyncResult<List<Item>>(e);
				}
			}

			@Override
			protected void onPostExecute(AsyncResult<List<Item>> result) {
				if (result.getError() != null) {
					Toast.makeText(MainActivity.this, getString(R.string.error_reading_database) + result.getError().getMessage(), Toast.LENGTH_LONG).show();
				} else {
					adapter = new ItemAdapter(result.getValue());
					listView.setAdapter(adapter);
				}
			}
		}.execute();
	}

	/**
	 * With no service, the state is treated as notSure, which shows the checking view. Each
	 * warning view is shown only for its own state, and for yes all of them are hidden.
	 */
	private void updateWarnings() {
		UnlockAvailability unlockAvailable;
		if (service != null) {
			unlockAvailable = service.getAvailability();
		} else {
			unlockAvailable = UnlockAvailability.notSure;
		}

		findViewById(R.id.vNoInternetWarning).setVisibility(unlockAvailable == UnlockAvailability.noBecauseOfNoInternet ? View.VISIBLE : View.GONE);
		findViewById(R.id.vNoNetworkWarning).setVisibility(unlockAvailable == UnlockAvailability.noBecauseOfNoNetwork ? View.VISIBLE : View.GONE);
		findViewById(R.id.vCheatWarning).setVisibility(unlockAvailable == UnlockAvailability.noBecauseOfPossibleCheating ? View.VISIBLE : View.GONE);
		findViewById(R.id.vCheckingTimeReliability).setVisibility(unlockAvailable == UnlockAvailability.notSure ? View.VISIBLE : View.GONE);

		// Every state other than yes schedules a recheck in 2500 ms, so polling continues until
		// availability becomes yes; onDestroy removes any recheck still queued.
		switch (unlockAvailable) {
			case yes:
				break;
			default:
				if (!retryScheduled) {
					retryScheduled = true;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							retryScheduled = false;
							updateWarnings();
						}
					}, 2500);
				}
		}
	}

	/**
	 * Runs once the service is bound. It loads the list, shows the current warnings and starts
	 * listening for item changes. The share intent sends the service's uid as plain text with a
	 * fixed subject.
	 */
	@Override
	protected void onServiceReady() {
		super.onServiceReady();
		loadItems();
		updateWarnings();
		service.addListener(this);

		shareIntent = new Intent();
		shareIntent.setType("text/plain");
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, service.getUid());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_backup_link_subject));
		if (shareProvider != null) {
			shareProvider.setShareIntent(shareIntent);
		}
	}

	/**
	 * The adapter is null until the first load finishes, so callbacks arriving before then are
	 * dropped; the loaded list already reflects them.
	 */
	@Override
	public void onItemAdded(Item item) {
		if (adapter != null) {
			adapter.addItem(item);
		}
	}

	@Override
	public void onItemChanged(Item item, int index) {
		if (adapter != null) {
			adapter.refreshItemAt(index);
		}
	}

	@Override
	public void onItemRemoved(Item item) {
		if (adapter != null) {
			adapter.removeItem(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any list binding happens, and released in onDestroy through unregister.
		this.renderer = new ItemViewBinder(this);

		updateTimeFormat();
		// Passing false here fills in the preference defaults only if they have not been applied
		// before, so the user's own choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(timeChangeReceiver, filter);

		setContentView(R.layout.main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		listView = findViewById(R.id.list);
		listView.setHasFixedSize(true);
		listView.setLayoutManager(new LinearLayoutManager(this));
		// Delegates every change animation to the default animator unchanged.
		listView.setItemAnimator(new DefaultItemAnimator() {
			@Override
			public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
				return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
			}
		});

		// Disable fling
		listView.setOnFlingListener(new RecyclerView.OnFlingListener() {
			@Override
			public boolean onFling(int velocityX, int velocityY) {
				return false;
			}
		});

		// Only left and right swipes are enabled and onMove refuses drags. A swipe toggles the
		// pending state instead of removing the row, and the bind that follows resets the row's
		// translation.
		ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				if (direction == ItemTouchHelper.LEFT || direction == ItemTouchHelper.RIGHT) {
					final ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder) viewHolder;
					holder.setDeletionPending(!holder.itemState.deletionPending);
				}
			}
		};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
		itemTouchHelper.attachToRecyclerView(listView);

		FloatingActionButton addImageButton = findViewById(R.id.btnAddImage);
		addImageButton.setBackgroundTintList(getResources().getColorStateList(R.color.button_state_list));

		// Runs before the service is ready, so the checking view shows and polling starts at once.
		updateWarnings();

		// Runs only on a fresh launch, not when the activity is recreated. The rating prompt is
		// offered only when the What's New dialog was not shown.
		if (savedInstanceState == null) {
			if (!showWhatsNewIfUpdated()) {
				final AppRater appRater = new AppRater(this);
				appRater.setDaysUntilPrompt(2);
				appRater.setLaunchesUntilPrompt(7);
				appRater.setPhrases(R.string.apprater_title, R.string.apprater_explantation, R.string.apprater_button_now, R.string.apprater_button_later, R.string.apprater_button_never);
				appRater.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		timeMenuItem = menu.findItem(R.id.miTime);

		MenuItem shareItem = menu.findItem(R.id.miShare);
		// The provider may get a null intent here if the service is not ready yet; onServiceReady
		// sets it again later.
		shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		if (shareProvider != null) {
			shareProvider.setShareIntent(shareIntent);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed before shutdown, so the service does not call back into a
		// destroyed activity.
		renderer.unregister();
		if (service != null) {
			service.removeListener(this);
			service.shutdown();
		}
		// A retry of updateWarnings may still be pending.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(timeChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.miTime:
				showTrueTimeToast();
				return true;

			case R.id.miSettings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;

			case R.id.miAbout:
				startActivity(new Intent(this, AboutActivity.class));
				return true;

			case R.id.miLicenseAgreement:
				Intent intent = new Intent(this, TermsActivity.class);
				intent.putExtra("force", true);
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Share is visible only while the backup preference is on, and it is off when the
		// preference is unset.
		menu.findItem(R.id.miShare).setVisible(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_pref_backup_enable), false));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made in other screens. The app's notification
		// is cleared because the list is now in view.
		loadItems();
		updateWarnings();
		final View addImageButton = findViewById(R.id.btnAddImage);
		// The layout request is posted so it runs after the current layout pass has finished.
		addImageButton.post(new Runnable() {
			@Override
			public void run() {
				addImageButton.requestLayout();
			}
		});

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(TimeVaultImpl.NOTIFICATION_ID);

		// Set last so binds made by this resume's loading do not play the highlight early.
		resumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The clock title and the rows' time left refresh once a second while the activity is
		// started. The ticker reschedules itself, and onStop removes it.
		handler.postDelayed(ticker, 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(ticker);
	}

	/**
	 * Refreshes the clock title and the rows' time left, then queues itself again 1000 ms later.
	 */
	Runnable ticker = new Runnable() {
		@Override
		public void run() {
			updateTimeTitle();
			updateTimesLeft();
			handler.postDelayed(this, 1000);
		}
	};
}
