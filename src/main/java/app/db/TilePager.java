/*
 * Keeps a list of launcher shortcuts split into pages, lays the current page out as a grid of
 * tiles, and paints it frame by frame onto a Canvas with slide and glow effects. The constructor
 * reads display settings from SharedPreferences. layoutGrid then needs a Display to size the cells
 * and fill cellRects, and layoutMenu places the grid vertically. After that, a caller repeats draw
 * while hasMoreFrames is true; each draw translates the canvas to originX/originY and paints the
 * tile, background icons, page name and items. Item lists use absolute indexes: page × cells per
 * page + cell. Reorders are written to the registered_app table, and the current page is written
 * to preferences. The Paint and RectF fields are scratch objects shared by every draw method.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;

import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;

import java.util.ArrayList;

public class TilePager {

	/**
	 * Null until layoutGrid runs, so layoutMenu, setMarginLeft and every draw method need
	 * layoutGrid first.
	 */
	private Display display;
	private final Context context;
	/**
	 * Indexed absolutely: the item for cell c on page p sits at p × cellRects.length + c, and a
	 * page may run past the list end.
	 */
	private ArrayList<LauncherShortcut> items = new ArrayList<LauncherShortcut>();
	/**
	 * One rect per cell on a page, in grid-local coordinates and ordered top-left to bottom-right,
	 * although rows are laid out alternately around a middle row.
	 */
	private RectF[] cellRects;
	/**
	 * Absolute list index of the last selected cell, kept even after the selection is cleared to
	 * -1.
	 */
	private int selectedIndex = -1;
	private int currentPage = 0;
	/**
	 * Zero-based index of the last page, one less than the page-count preference and never below
	 * 0.
	 */
	private int maxPage = 2;
	private boolean showBackgroundIcon = true;
	private int backgroundIconSize = 100;
	private final int backgroundColor,tileColor,tileEdgeColor;
	private boolean showTileEdge = false;
	private float tileEdgeThickness = 1.0f;
	private int rows = 3;
	private int columns = 6;
	private int cellsPerPage = 12;
	/**
	 * Cell index relative to the page that was current at selection time, or -1 for none.
	 */
	private int selectedCell = -1;
	private int selectedPage = 0;

	/**
	 * Gap between the grid's right edge and the display's right edge, because draw computes
	 * originX from the display width.
	 */
	private int marginLeft = 80;
	private int centerX = 0;
	private int centerY = 0;
	private int menuTop = 0;
	private int menuBottom = 0;
	private int cellWidth = 70;
	private int cellHeight = 70;
	private float scale = 1.0f;
	private final boolean smoothScroll = true;
	private final int marginF = 5;
	/**
	 * Used both as the inset that separates cells and as the divisor of the slide distance in
	 * draw.
	 */
	private final int spacingF = 5;
	/**
	 * Number of extra true results hasMoreFrames gives after a slide ends, taken from slideCount.
	 */
	private final int pageMovementRate = 2;
	private float titleSize = 10.0f;
	private float pageIndicatorSize = 10.0f;
	private float titleSelectedAdjust = 0.0f;
	/**
	 * originX and originY hold the last canvas translation, and findCellAt subtracts them to turn
	 * screen touches into grid coordinates.
	 */
	private int originX,selectedMaskColor = 0;
	private int originY;
	/**
	 * slideFrames counts the remaining frames of the current slide, and draw decrements it once
	 * per animated frame.
	 */
	private int animationOffset=0,slideFrames=0,slideDivisor=0;
	private int dragOffsetX=0;
	private int dragOffsetY=0;
	private boolean editMode = false;
	private boolean menuVisible = false;
	private boolean justOpened = false;
	private boolean dragMode = false;
	private float touchX = 0.0f,touchY = 0.0f;
	private boolean menuAnimation = false;
	private boolean lightIgnition = false;
	private boolean pageAnimation = false;
	private boolean enlargeSelected = false;
	private boolean slideForward=true;
	/**
	 * Extra frames draw still spends on the 50-alpha background pass; setEditMode and
	 * setMenuVisible set it to 1, and entering drag mode sets it to 3.
	 */
	private int animationCounter=0;
	private boolean pageAnimating = false;
	private boolean pageChanging = false;
	/**
	 * Screen Y from the first layoutMenu call after construction; the edit-mode guide line is
	 * drawn at this height.
	 */
	private int startY = -1;
	/**
	 * Inverted from the preference (10 − value), so a larger stored speed gives fewer slide frames
	 * and a smaller damping divisor.
	 */
	private int animationSpeed=0;
	private int pageAnimationSpeed=0;
	/**
	 * Percentage of the icon area the icon fills; the preference plus 20.
	 */
	private int iconSizeFactor=80;
	/**
	 * scaledDensity from the last layoutGrid, kept so that the next call can undo it before
	 * applying the new one.
	 */
	private float density;
	private int pageSwitchColor = 0xFF00FF00,pageJumpColor = 0xFF00FFFF,titleColor = 0,pageDefaultColor = 0;
	private int itemBackgroundColor = 0;
	private boolean hasItemBackground = false;
	private int itemSelectColor = 0;
	private boolean hasItemEdge = false;
	private int itemEdgeColor = 0;
	private final boolean showItemName = false;
	private boolean hasPageSwitchColor = true;
	private boolean hasPageJumpColor = true;
	/**
	 * Counts down in hasMoreFrames, giving pageMovementRate trailing frames after each slide.
	 */
	private int slideCount = 0;
	/**
	 * Loaded from resources the first time an empty cell needs it, then reused.
	 */
	private BitmapDrawable addIconDrawable = null;
	/**
	 * Bounds of all cell rects in grid-local coordinates, computed by layoutGrid.
	 */
	private float gridTop = 0.0f;
	private float gridBottom = 0.0f;
	private float gridLeft = 0.0f;
	private float gridRight = 0.0f;
	private boolean menuPositionFix = false;
 	private boolean autoCellSize = false;
	/**
	 * tileRect and iconRect are reused by every draw method, and each one overwrites their bounds
	 * before use.
	 */
	private RectF tileRect = null;
	private RectF iconRect = null;
	private Paint fillPaint = null;
	private Paint textPaint = null;
	private final float cornerRadius = 10.0f;
	private boolean moveFinished = false;
	private boolean hidePageNames = false;
	private boolean hideTitles = false;
	private boolean titleBelow = false;
	private String[] pageNames = null;

	AppDatabaseHelper dbHelper = null;
	SQLiteDatabase database = null;

	/**
	 * Reads every appearance setting once, so preference changes take effect only in a new
	 * instance. The page count is parsed with Integer.parseInt and throws NumberFormatException on
	 * non-numeric text.
	 */
	public TilePager(Context context) {
		this.context = context;
		editMode = false;
		menuVisible = false;
		dragMode = false;
		pageAnimating = false;
		pageChanging = false;

		SharedPreferences pref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
		String strMaxPage = pref.getString("edgelauncher_max_page_count", "2");
		int maxPageInt = Integer.parseInt(strMaxPage);
		// Example: the default "2" gives maxPage 1, meaning pages 0 and 1; a stored "0" gives -1,
		// which is raised to 0.
		maxPage = (maxPageInt) - 1;
		this.maxPage = maxPage >= 0 ? maxPage : 0;
		this.tileRect = new RectF();
		this.iconRect = new RectF();
		this.fillPaint = new Paint();
		this.textPaint = new Paint();

		this.menuPositionFix = pref.getBoolean("edgelauncher_menu_position_fix", true);
		this.backgroundColor = pref.getInt("edgelauncher_background_color", 0xDF000000);
		this.hideTitles = pref.getBoolean("edgelauncher_no_title", false);
		this.titleBelow = pref.getBoolean("edgelauncher_lower_title", false);
		this.titleColor = pref.getInt("edgelauncher_title_color", 0xFFFFFFFF);
		int titleSize = pref.getInt("edgelauncher_title_size", 25);
			// Stored size 25 becomes 25 × 4 / 10 = 10.0 here, and layoutGrid later multiplies it
			// by scaledDensity. Hidden titles get size 0, so cells gain no title band.
			if (this.hideTitles == false)
				this.titleSize = titleSize*4.0f/10.0f;
			else
				this.titleSize = 0f;

		this.titleSelectedAdjust = (float) (pref.getInt("edgelauncher_title_selected_adjust", 0));
		this.selectedMaskColor = pref.getInt("edgelauncher_item_selected_mask_color", 0x00000000);

		this.enlargeSelected = pref.getBoolean("edgelauncher_enlarge_selected_item", false);
		this.pageSwitchColor = pref.getInt("edgelauncher_page_switch_color", 0x0000ff00);
			// A colour with zero alpha turns its effect off, so each has* flag just records
			// whether its colour's alpha is nonzero.
			this.hasPageSwitchColor = (Color.alpha(this.pageSwitchColor) == 0)?false:true;
		this.pageJumpColor = pref.getInt("edgelauncher_page_jump_color", 0x0000ffff);
			this.hasPageJumpColor = (Color.alpha(this.pageJumpColor) == 0)?false:true;
		this.hidePageNames = pref.getBoolean("edgelauncher_no_page", false);
		this.pageDefaultColor = pref.getInt("edgelauncher_page_color", 0x33FFFFFF);
		int pageIndicatorSize = pref.getInt("edgelauncher_page_size", 25);
			if (this.hidePageNames == false)
				this.pageIndicatorSize = pageIndicatorSize*4.0f/10.0f;
			else
				this.pageIndicatorSize = 0f;

		this.tileColor = pref.getInt("edgelauncher_tile_color", 0x586666AE);
		this.tileEdgeColor = pref.getInt("edgelauncher_tileedge_color", 0x000033FF);
		this.showTileEdge = (Color.alpha(this.tileEdgeColor) == 0)?false:true;
		// Example: the default 12 gives a 3.0 px edge stroke.
		this.tileEdgeThickness = 0.25f*pref.getInt("edgelauncher_tileedge_thickness", 12);
		this.itemBackgroundColor = pref.getInt("edgelauncher_item_background_color", 0x00000000);
			this.hasItemBackground = (Color.alpha(this.itemBackgroundColor) == 0)?false:true;
		this.itemSelectColor = pref.getInt("edgelauncher_item_select_color", 0x99FFFF00);
		this.itemEdgeColor = pref.getInt("edgelauncher_item_edge_color", 0x00000000);
			this.hasItemEdge = (Color.alpha(this.itemEdgeColor) == 0)?false:true;
		this.startY = -1;
		this.showBackgroundIcon = pref.getBoolean("edgelauncher_background_icon", false);
		// Default 60 becomes 70. drawPageName and drawMenuButtons inset their square by (100 − 70)
		// / 2 = 15 % on each side.
		this.backgroundIconSize = pref.getInt("edgelauncher_background_icon_size", 60)+10;
		this.menuAnimation = pref.getBoolean("edgelauncher_menu_animation", false);
		this.lightIgnition = pref.getBoolean("edgelauncher_menu_animation_light_ignition", false);
		int animationSpeed = pref.getInt("edgelauncher_animation_speed", 9);
		// Default 9 gives 1, so the first slide lasts slideFrames = 2 frames.
		this.animationSpeed = 10-animationSpeed;
		this.pageAnimation = pref.getBoolean("edgelauncher_menu_animation_page", true);
		int pageAnimationSpeed = pref.getInt("edgelauncher_animation_page_speed", 9);
		this.pageAnimationSpeed = 10-pageAnimationSpeed;


		this.slideFrames = this.animationSpeed+1;
		this.slideCount = pageMovementRate;
		this.slideDivisor = spacingF;

		this.iconSizeFactor = pref.getInt("edgelauncher_view_icon_size_factor", 75)+20;

		this.dragOffsetX=0;
		this.dragOffsetY=0;

		// When this flag is true, layoutGrid sizes cells from the longer screen side divided by
		// rows or columns instead of from the shorter side.
		this.autoCellSize = pref.getBoolean("edgelauncher_launcher_tile_disable_auto_size", false);
		// Names are loaded only when page names are shown, and one is loaded per page. The loop
		// counter is incremented inside the switch, so case n fills slot n − 1; pages past the
		// eighth match no case and keep the empty default.
		if (this.hidePageNames == false) {
			this.pageNames = new String[this.maxPage + 1];
			for (int i = 0; i < this.pageNames.length; ) {
				String defaultValue = "";
				switch((++i)) {
					case 1:
						defaultValue = "Page 1";
						defaultValue = pref.getString("edgelauncher_page_name_1", defaultValue);
						break;
					case 2:
						defaultValue = "Page 2";
						defaultValue = pref.getString("edgelauncher_page_name_2", defaultValue);
						break;
					case 3:
						defaultValue = "Page 3";
						defaultValue = pref.getString("edgelauncher_page_name_3", defaultValue);
						break;
					case 4:
						defaultValue = "Page 4";
						defaultValue = pref.getString("edgelauncher_page_name_4", defaultValue);
						break;
					case 5:
						defaultValue = "Page 5";
						defaultValue = pref.getString("edgelauncher_page_name_5", defaultValue);
						break;
					case 6:
						defaultValue = "Page 6";
						defaultValue = pref.getString("edgelauncher_page_name_6", defaultValue);
						break;
					case 7:
						defaultValue = "Page 7";
						defaultValue = pref.getString("edgelauncher_page_name_7", defaultValue);
						break;
					case 8:
						defaultValue = "Page 8";
						defaultValue = pref.getString("edgelauncher_page_name_8", defaultValue);
						break;
				}
				this.pageNames[i-1] = defaultValue;
			}
		}
	}

	public int getMenuTop()
	{
		return this.menuTop;
	}

	/**
	 * touchX is grid-local (set by findCellAt), and the midpoint uses the same 10 px right padding
	 * as the tile; for gridLeft 0 and gridRight 400, the split is at 205.
	 */
	public boolean isTouchRightOfCenter() {
		return touchX > (int)((float)(this.gridLeft + this.gridRight + 10.0f)/2.0f);
	}

	public int getMarginLeft() {
		return this.marginLeft;
	}

	/**
	 * Moves one page on, wrapping from maxPage to 0, and saves it. With the menu open the slide
	 * lasts 2 frames. pageAnimating is left unchanged, so draw slides sideways through the page
	 * branch only if setPageAnimating(true) was called; otherwise the menu-animation branch spends
	 * the frames.
	 */
	public void nextPage() {
		if (this.menuVisible == true)
			this.slideFrames = 1+ 1;
		else
			this.slideFrames = this.pageAnimationSpeed + 1;
		this.slideCount = pageMovementRate;
		this.slideDivisor = spacingF;
		this.slideForward = false;
		this.currentPage++;
		this.currentPage = (this.currentPage>this.maxPage)?0:this.currentPage;
		
	    SharedPreferences pref = this.context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
		editor.putInt("edgelauncher_current_page", this.currentPage);
		editor.apply();

		this.dragOffsetX=0;
		this.dragOffsetY=0;
		this.pageChanging = false;
	}

	/**
	 * Has a side effect: once slideFrames and animationCounter are both 0, each call spends one
	 * slideCount. With pageMovementRate 2, calls then return true, true, false. An open menu keeps
	 * the result true, so redrawing continues while it is shown.
	 */
	public boolean hasMoreFrames() {
		boolean result = false;
		if (this.slideFrames > 0 || this.animationCounter > 0)
			result = true;
		if (!result) {
			if (this.slideCount > 0) {
				this.slideCount --;
				result = true;
			}
		}
		result = (!this.menuVisible)?result:true;
		return result;
	}

	/**
	 * Uses the same padded rectangle drawTileShapes paints, with the touch point from the last
	 * findCellAt call.
	 */
	public boolean isTouchInsideGrid() {
		RectF rect = new RectF();
		rect.top = this.gridTop-10.0f;
		rect.bottom = this.gridBottom+10.0f;
		rect.left = this.gridLeft;
		rect.right = this.gridRight+10.0f;
		return rect.contains(this.touchX, this.touchY);
	}

	/**
	 * Clamps the request to 0..maxPage and starts a vertical slide, because pageChanging is set.
	 * With the menu open, moving forward or staying takes 2 frames and moving back takes 1.
	 * Without the menu it takes pageAnimationSpeed + 1. The selection is cleared and moveFinished
	 * becomes true.
	 */
	public void setCurrentPage(int currentPage) {
		currentPage = (currentPage<0)?0:currentPage;
		currentPage = (currentPage>this.maxPage)?this.maxPage:currentPage;
		this.pageAnimating = true;
		this.pageChanging = true;
		this.slideForward = true;
		int speed = this.pageAnimationSpeed;
		if (currentPage >= this.currentPage) {
			this.currentPage = currentPage;
			this.currentPage = (this.currentPage>this.maxPage)?0:this.currentPage;
			if (this.menuVisible == true)
				speed = 1;
		} else if (currentPage < this.currentPage) {
			this.currentPage = currentPage;
			this.currentPage = (this.currentPage>=0)?this.currentPage:this.maxPage;
			if (this.menuVisible == true)
				speed = 0;
		}
		this.slideFrames = speed + 1;
		this.slideCount = pageMovementRate;
		this.slideDivisor = spacingF;

	    SharedPreferences pref = this.context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
		editor.putInt("edgelauncher_current_page", this.currentPage);
		editor.apply();

		this.dragOffsetX=0;
		this.dragOffsetY=0;
		this.setSelectedCell(-1);
	}

	/**
	 * srcIndex is absolute and sdestIndex is relative to the current page. An empty destination,
	 * or a source on the current page, gives a plain swap. A loaded source from another page is
	 * inserted at the destination, and the nearest empty slot is removed to keep the list length.
	 * If no empty slot exists, the list is left as it was.
	 */
	public void moveItem(int srcIndex, int sdestIndex) {
		int destIndex = (this.currentPage * ((cellRects.length))) + sdestIndex;
		int startPageIndex = (this.currentPage * ((cellRects.length)));
		int endPageIndex = startPageIndex + ((cellRects.length)) - 1;

		if (srcIndex < 0 || sdestIndex < 0 || srcIndex < 0 || destIndex < 0) {
			return;
		}

		if (srcIndex == destIndex) {
			return;
		}

		if (srcIndex >= items.size() || destIndex >= items.size() || srcIndex == destIndex) {
			return;
		}


		LauncherShortcut destItem = items.get(destIndex);
		if (!destItem.isLoaded()) {
			// destItemがEmptyの場合、swapおよび削除、再配置することなく処理を終了する
			swapItems(srcIndex,sdestIndex);
			return;
		}

		// Example: with 18 cells per page on page 1 (indexes 18..35) and destination 20, a source
		// at 5 goes down the insert path, while a source at 30 is swapped.
		if (srcIndex >= startPageIndex && srcIndex <= endPageIndex) {
			// 対象のページ内であれば無条件でSwapして処理を終了する
			swapItems(srcIndex,sdestIndex);
		} else {
			// 対象外のページからドラッグされた場合
			LauncherShortcut srcItem = items.get(srcIndex);
			if (srcItem.isLoaded()) {
				// The source slot becomes an empty placeholder first, so the search further on may
				// find it and the item is removed from its old page.
				items.set(srcIndex, new LauncherShortcut());
				boolean foundEmpty = false;
				// The search alternates left then right, one step further each round, staying
				// inside the page. For destination 20 it tests 19, 21, 18, 22, and so on up to 15
				// steps.
				int distOnePage = Math.max((destIndex - startPageIndex), (endPageIndex - destIndex));

				for (int i=1;i<=distOnePage;i++) {
					// 移動先の近くにある空Itemを探して削除する
					int distRight = destIndex+i;
					int distLeft = destIndex-i;
					if (distLeft >= startPageIndex) {
						if (!items.get(distLeft).isLoaded()) {
							items.remove(distLeft);
							foundEmpty = true;
							break;
						}
					}
					if (distRight <= endPageIndex) {
						if (!items.get(distRight).isLoaded()) {
							items.remove(distRight);
							foundEmpty = true;
							break;
						}
					}
				}
				if (!foundEmpty) {
					// 移動先の空Itemが１ページ内で発見されなかった場合は、ページ全体を確認する
					int distAllPage = Math.max((startPageIndex), ((items.size()-1) - endPageIndex));
					// The second search widens outward from the page edges across the whole list,
					// again left before right.
					for (int i=1;i<=distAllPage;i++) {
						int allDistRight = endPageIndex+i;
						int allDistLeft = startPageIndex-i;
						if (allDistLeft >= 0) {
							if (!items.get(allDistLeft).isLoaded()) {
								items.remove(allDistLeft);
								foundEmpty = true;
								break;
							}
						}
						if (allDistRight <= (items.size()-1)) {
							if (!items.get(allDistRight).isLoaded()) {
								items.remove(allDistRight);
								foundEmpty = true;
								break;
							}
						}
					}
				}
				// With no empty slot anywhere, the original item is put back in the placeholder,
				// so nothing moves.
				if (!foundEmpty) {
					// 空Itemが見つからない場合は元に戻して終了する
					items.set(srcIndex, srcItem);
					return;
				}
			} else {
				// An empty source is removed outright, so the list is one shorter before the
				// insert below restores its length. Removing a slot left of the destination moves
				// the cells between them one step left; removing one to the right moves them one
				// step right.
				items.remove(srcIndex);
			}

			// 移動先に追加
			items.add(destIndex, srcItem);
		}
	}

	/**
	 * srcIndex is absolute and sdestIndex is relative to the current page. Both slots receive
	 * LauncherShortcut.copy results. Out-of-range or equal indexes do nothing.
	 */
	public void swapItems(int srcIndex, int sdestIndex) {
		// Both slots are inside the list here, so setItem replaces them in place and never
		// appends.
		int destIndex = (this.currentPage * ((cellRects.length))) + sdestIndex;
		if (srcIndex >= 0 && sdestIndex >= 0 && srcIndex >= 0 && destIndex >= 0
				&& srcIndex < items.size() && destIndex < items.size() && srcIndex != destIndex) {
			LauncherShortcut srcItem = items.get(srcIndex);
			LauncherShortcut destCopy = LauncherShortcut.copy(items.get(destIndex));
			LauncherShortcut srcCopy = LauncherShortcut.copy(srcItem);
			setItem(srcIndex, destCopy);
			setItem(destIndex, srcCopy);
		}
	}

	/**
	 * Outside drag mode this only renumbers sortOrder. In drag mode, each table row whose
	 * local_index matches an item's old sortOrder gets that item's new list position. Example: an
	 * item whose sortOrder is 5 that now sits at position 2 changes the row with local_index 5 to
	 * 2. If several items share a sortOrder, the last one wins.
	 */
	public void saveItemsToDatabase() {
		if (this.dragMode) {
			this.dbHelper = new AppDatabaseHelper(context);
			if (this.database == null || !this.database.isOpen()) {
				try {
					this.database = dbHelper.getWritableDatabase();
				} catch (SQLiteException ex) {
					dbHelper.close();
					return;
				}
			}
			// All updates share one transaction. An exception skips setTransactionSuccessful, and
			// endTransaction then rolls them all back.
			this.database.beginTransaction();

			Cursor cursor = null;
			try {
				try {
					cursor = database.query("registered_app",
							new String[]{"_id", "local_index"},
							null,
							null,
							null,
							null,
							"local_index asc");
					if (cursor != null && cursor.moveToFirst()) {
						int count = cursor.getCount();
						for (int i = 0; i < count; i++) {
							String packageName = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
							int localIndex = cursor.getInt(cursor.getColumnIndexOrThrow("local_index"));

							// Rows whose stored index is past the list end are not updated.
							if (localIndex >= items.size()) {
								// アプリ一覧には存在しないものは、処理対象外
							} else {
								for (int n = 0; n < items.size(); n++) {
									if (localIndex == items.get(n).getSortOrder()) {
										ContentValues values = new ContentValues();
										values.put("local_index", n);
										database.update("registered_app", values, "_id=?", new String[]{packageName});
									}
								}
							}
							cursor.moveToNext();
						}

					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// Reached only after the cursor loop finished without an exception.
				this.database.setTransactionSuccessful();
			} finally {
				this.database.endTransaction();
			}

			// Closing the helper also closes the database it opened, so the next call finds
			// database not open and opens it again.
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}

			SharedPreferences pref = this.context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("edgelauncher_db_updated_flag", true);
			editor.apply();

			// Must come after the updates: the loop matches rows by the old sortOrder values, and
			// renumbering first would make every update write back the index it already had.
			this.reindexItems();
		} else {
			this.reindexItems();
		}
	}

	public void publishItems() {
		// Shares the list reference, so later setItem, moveItem and swapItems calls are visible
		// through tileCache, but a later setItems call is not.
		NotificationService.tileCache = items;
	}

	public void setSlideForward(boolean slideForward) {
		this.slideForward = slideForward;
	}

	/**
	 * Places the grid's middle row at menuY, moved so that the whole grid stays on screen, and
	 * stores the results in centerY, menuTop and menuBottom. It uses display and the grid bounds,
	 * so layoutGrid must run first.
	 */
	public void layoutMenu(int menuY) {
		int menuBottom = 0;
		int menuTop = 0;
		int offset = 0;
		int screenH = display.getHeight();
		if (this.startY < 0)
			this.startY = menuY;
		// The per-orientation offset is a fraction of display height. Rotations 1 and 3 are the
		// landscape values of Display.getRotation.
		if (this.editMode == false) {
			// SharedPreference
		    SharedPreferences pref = this.context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
			if (this.menuPositionFix == true)
				offset = 0;
			else {
				if (display.getRotation() == 1 || display.getRotation() == 3)
					offset = (int)(pref.getFloat("edgelauncher_view_y_position_adjust_landscape", 0f)*(float)display.getHeight());
				else
					offset = (int)(pref.getFloat("edgelauncher_view_y_position_adjust_portrait", 0f)*(float)display.getHeight());
			}
			menuY+=offset;
		}
		// Half the grid height plus 10. With an even row count there is one more row above the
		// middle row than below it, so the extents shift. Example: cellHeight 100, 2 rows, grid
		// −95..95 gives half 105, then top 155 and bottom 55.
		menuTop = (int)Math.abs(this.gridBottom - this.gridTop)/2+10;
		menuBottom = menuTop;
		if (this.rows%2 == 0) {
			menuTop+=this.cellHeight/2;
			menuBottom-=this.cellHeight/2;
		}
		// The top test runs first, so a grid taller than the screen is pinned to the top.
		if (menuY - menuTop < 0) {
			this.centerY = menuTop;
		} else if (menuY + menuBottom > screenH) {
			this.centerY = screenH-menuBottom;
		} else {
			this.centerY = menuY;
		}
		this.menuTop = this.centerY - menuTop;
		this.menuBottom = this.centerY + menuBottom;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	/**
	 * This must run before drawing or any index lookup, since it sets display and cellRects. It
	 * also turns titleSize into pixels with scaledDensity.
	 */
	public void layoutGrid(Display display, int pageToSet) {
		this.display = display;
		this.context.getResources();
		DisplayMetrics dispM = new DisplayMetrics();
		this.display.getMetrics(dispM);
		
		// Dividing by the previous density before multiplying by the new one stops repeated calls
		// from compounding. Example: 10 becomes 20 at density 2, and a second call gives 20 / 2 ×
		// 2 = 20 again.
		float baseTitleSize = (this.density > 0f) ? this.titleSize / this.density : this.titleSize;
		this.density = dispM.scaledDensity;
		this.titleSize = baseTitleSize*this.density;
		int smallestDim = 0;
		float scaleTester;
		
 		// Example: 1080 × 2340 px, 6 columns, 3 rows, scale 1 gives width 1080 / 6 = 180. The
 		// floor is 6 % of 1080 = 64, and the height is 180 + titleSize. At scale 0.5 the scale
 		// applies twice: 0.5 × 1080 / 6 = 90, then × 0.5 = 45, which is raised to the floor of 64.
 		if (this.autoCellSize == false) {
			smallestDim = Math.min(dispM.widthPixels, dispM.heightPixels);
			scaleTester = Math.min(this.scale,1.0f);
			int cRecom = Math.max(this.columns,this.rows);
			this.cellWidth = (int)(scaleTester
					* (float)smallestDim
					/ cRecom);
			this.cellWidth = Math.max((int)((float)this.cellWidth*scaleTester),(int)(0.06f*(float)smallestDim));
			this.cellHeight = this.cellWidth + (int) this.titleSize;
		} else {
			smallestDim = Math.min(dispM.widthPixels, dispM.heightPixels);
			scaleTester = Math.min(this.scale,1.0f);
			int cWRecom = dispM.widthPixels;
			int cHRecom = dispM.heightPixels;
			// Landscape divides the height by rows, with a floor of 10 % of the height; portrait
			// divides the width by columns. The title band is then taken from or added to the
			// other dimension.
			if (cWRecom >= cHRecom) {
				this.cellHeight = (int)(scaleTester
							* (float)cHRecom
							/ this.rows);
				this.cellHeight = Math.max(this.cellHeight,(int)(0.1f*(float)cHRecom));
				this.cellWidth = this.cellHeight - (int) this.titleSize;
			} else {
				this.cellWidth = (int)(scaleTester
								* (float)cWRecom
								/ this.columns);
				this.cellWidth = Math.max(this.cellWidth,(int)(0.1f*(float)cWRecom));
				this.cellHeight = this.cellWidth + (int) this.titleSize;
			}
		}  
		// Both values reset to defaults here, so layoutMenu and setMarginLeft must run again after
		// each layoutGrid to restore a custom position.
		this.marginLeft = 10;

		this.centerY = display.getHeight() / 2;

		this.cellsPerPage = this.columns * this.rows;
		cellRects = new RectF[this.cellsPerPage];
		// If the grid would overflow, the cells are recomputed from the shorter display side so
		// the grid fits within it.
		if (this.autoCellSize == false) {
			int sWidth = display.getWidth();
			int sHeight = display.getHeight();
			smallestDim = Math.min(sWidth, sHeight);
			if (this.cellWidth * this.columns + this.marginLeft > sWidth) {
				this.cellWidth = (smallestDim-this.marginLeft) / this.columns;
				this.cellHeight = this.cellWidth + (int) this.titleSize;
			}
			if (this.cellHeight * this.rows > sHeight) {
				this.cellHeight = (smallestDim-10) / this.rows;
				this.cellWidth = this.cellHeight - (int) this.titleSize;
			}
		}
		int cellNumber = 0;
		int y = 0;
		int i, j;
		int rowNum = 0;
		RectF[] workRects = new RectF[this.cellsPerPage];
		gridTop = gridBottom = gridLeft = gridRight = 0.0f;

		// Cells are built row by row in a working order where rows alternate around row 0: y = 0,
		// −h, +h, −2h, +2h for h = cellHeight. Each rect is inset by spacingF. Example: with width
		// 180 and column c, the rect spans 10 + 180c to 180(c + 1).
		for (i = 0; i < this.cellsPerPage; i++) {
			if (i != 0 && i % this.columns == 0) {
				rowNum++;
				// 行を中央の上下に交互に配置する
				y += ((y < 0)?1:-1)*this.cellHeight*rowNum;
				cellNumber = 0;
			}

			int xOffset = this.cellWidth * cellNumber;
			int x = spacingF + (this.cellWidth / 2) + xOffset;

			RectF rect = new RectF();
			rect.top = spacingF + y;
			rect.bottom = (this.cellHeight - spacingF) + y;
			// マージンを考慮
			rect.left = (x + spacingF) - (this.cellWidth / 2);
			rect.right = (x - spacingF) + (this.cellWidth / 2);
			workRects[i] = rect;
			cellNumber++;
			// These bounds are reset to 0 before this loop and only widen within it, so the tile
			// background always includes the grid origin.
			gridTop = Math.min(gridTop, rect.top);
			gridBottom = Math.max(gridBottom, rect.bottom);
			gridLeft = Math.min(gridLeft, rect.left);
			gridRight = Math.max(gridRight, rect.right);
		}

		// Remaps working rows into top-to-bottom order. Example, 3 rows × 6 columns: iL = 6 and iM
		// = 1, so visual row 0 takes working cells 6..11 (y = −h), row 1 takes 0..5 and row 2
		// takes 12..17. With 4 rows, iL = 18, and the visual rows take 18.., 6.., 0.., 12...
		int iL = ((cellRects.length) - ((this.rows%2 == 0)?this.columns:((this.columns)*2)));
		int iM = (this.rows / 2);
		int idx = 0;
		for (i = 0; i < this.rows; i++) {
			for(j=0;j<this.columns;j++) {
				int num = 0;
				if (i < iM) {
					num = Math.abs(iL - (i*2*this.columns) + (j));
				} else if (i == iM)
					num = (j);
				else
					num = (i-iM)*2*this.columns+(j);
				RectF rect = new RectF(workRects[num]);
				cellRects[idx] = rect;
			    idx++;
			}
		}

		// The start-on-first-page preference forces page 0 unless pageToSet is −2. Values −1 and
		// −2 restore the saved page, and any other value is capped at maxPage.
		SharedPreferences pref = this.context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
		if (pref.getBoolean("edgelauncher_start_page_first", false) == true && pageToSet != -2)
			this.currentPage = 0;
		else {
		if (pageToSet == -1 || pageToSet == -2) {
			this.currentPage = pref.getInt("edgelauncher_current_page", 0);
		} else {
			this.currentPage = (pageToSet>this.maxPage)?this.maxPage:pageToSet;
		}
		}
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setPageAnimating(boolean pageAnimating) {
		this.pageAnimating = pageAnimating;
	}

	public void reindexItems() {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setSortOrder(i);
		}
	}

	/**
	 * animationCounter = 1 gives draw one more frame with the 50-alpha background pass.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		this.animationCounter = 1;
	}

	/**
	 * A changed selection resets animationOffset. selectedIndex and selectedPage are updated only
	 * for real cells, so clearing to −1 keeps the previous absolute index.
	 */
	public void setSelectedCell(int selectedCell) {
		if (this.selectedCell != selectedCell) {
			if (this.menuVisible) {
				this.animationOffset = this.cellHeight;
			} else {
				this.animationOffset = 0;
			}
		}
		this.moveFinished = (selectedCell==-1)?true:false;
		this.selectedCell = selectedCell;
		if (this.selectedCell > -1) {
			this.selectedIndex = selectedCell + (cellRects.length * this.currentPage);
			this.selectedPage = this.currentPage;
		}
	}

	/**
	 * justOpened marks a closed-to-open change; drawItems then uses the lighter highlight and no
	 * title lift until setDragMode clears it.
	 */
	public void setMenuVisible(boolean menuVisible) {
		if (this.menuVisible == false && menuVisible == true) 
			this.justOpened = true;
		this.menuVisible = menuVisible;
		this.animationCounter = 1;
		if (this.menuVisible)
		{
			this.dragOffsetX=0;
			this.dragOffsetY=0;
		}
	}

	/**
	 * Entering drag mode gives three extra frames with the background pass; leaving it does not.
	 */
	public void setDragMode(boolean dragMode) {
		if (this.dragMode == false && dragMode == true)
			this.animationCounter = 3;
		this.dragMode = dragMode;
		this.justOpened = false;
	}

	public void setItem(int index, LauncherShortcut item) {
		// An out-of-range position appends the item
		if (item != null) {
			if (index >= 0 && index < items.size()) {
				items.set(index, item);
			} else {
				addItem(item);
			}
		}
		if (index >= 0) {
			items.size();
		}
	}

	/**
	 * Replaces the list reference itself, so positions and sortOrder come from the caller's list.
	 */
	public void setItems(ArrayList<LauncherShortcut> items) {
		this.items = items;
	}

	public void addItem(LauncherShortcut item) {
		this.items.add(item);
	}

	/**
	 * Offsets add up across calls. Page changes and opening the menu reset them to 0.
	 */
	public void addDragOffsetX(int delta) {
		this.dragOffsetX += delta;
	}

	public void addDragOffsetY(int delta) {
		this.dragOffsetY += delta;
	}

	/**
	 * Mirror of nextPage: moves back one page, wrapping from 0 to maxPage, and slides with the
	 * opposite sign. With the menu open the slide lasts a single frame.
	 */
	public void previousPage() {
		if (this.menuVisible == true)
			this.slideFrames = 0 + 1;
		else
			this.slideFrames = this.pageAnimationSpeed + 1;
		this.slideCount = pageMovementRate;
		this.slideDivisor = spacingF;
		this.slideForward = true;
		this.currentPage--;
		this.currentPage = (this.currentPage<0)?this.maxPage:this.currentPage;

	    SharedPreferences pref = this.context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
		editor.putInt("edgelauncher_current_page", this.currentPage);
		editor.apply();

		this.dragOffsetX=0;
		this.dragOffsetY=0;
		this.pageChanging = false;
	}

	public void adjustMarginLeft(int adjustment) {
		setMarginLeft(marginLeft + adjustment);
	}

	/**
	 * Keeps the gap from the right edge between 10 and the width left free by the grid, testing
	 * the upper limit first. Example: display 1080, 6 × 150 px cells leaves at most 180.
	 */
	public void setMarginLeft(int marginLeft) {
		int maxMarginLeft = display.getWidth() - (this.columns * this.cellWidth);
		if (marginLeft > maxMarginLeft) {
			marginLeft = maxMarginLeft;
		} else if (marginLeft < 10) {
			marginLeft = 10;
		}
		this.marginLeft = marginLeft;
	}

	/**
	 * Paints one frame and advances the slide by one step. The canvas is cleared, filled, and
	 * translated to the grid origin, and save/restore undoes the translation for the caller.
	 */
	public void draw(Canvas canvas, boolean dragging) {
		canvas.save();
		int bgColor = this.backgroundColor;
		if (this.editMode) {
			// editModeの場合は背景向けカラーにする
			bgColor = Color.argb(Color.alpha(bgColor), 0x00, 0x00, 0xFF);
		} else {
			   if (this.menuVisible) {
				   bgColor = Color.argb(Color.alpha(bgColor), 0x0f, 0x07, 0x1b);
			   }
		}
		// オーバーライド画像を消去（クリア）
		canvas.drawColor(0x00000000,PorterDuff.Mode.CLEAR);
        canvas.drawColor(bgColor);

		this.originX = this.marginLeft;
		// Recomputed from scratch every frame, so slide offsets never build up. Example: display
		// 1080, grid 900, margin 10 gives originX 170.
		this.originX = (display.getWidth() - (this.columns * this.cellWidth) - this.marginLeft)+this.dragOffsetX;
		this.centerX = ((this.columns * this.cellWidth)/2)+this.originX;
		// A slide that has ended clears both page flags before this frame's offset is chosen.
		if (this.slideFrames == 0) {
			this.pageAnimating = false;
			this.pageChanging = false;
		}
		this.originY = (this.centerY - (this.cellHeight / 2))+this.dragOffsetY;
		if (this.pageAnimating) {
			if (this.pageChanging) {
				if (this.pageAnimation && this.editMode == false && this.slideFrames != 0) {
					// The offset shrinks linearly as slideFrames counts down. Example: canvas
					// width 1080, slideFrames 2, divisor 5, speed 1 gives 2 × 1080 / 5 / (1 + 0) =
					// 432 px, then 216, then 0. pageChanging slides vertically and a plain page
					// switch slides sideways.
					int distY = ((this.slideForward==true)?-1:1) * (this.slideFrames) * canvas.getWidth() / this.slideDivisor;
					this.originY += distY/(1+(this.pageAnimationSpeed/2));
					this.slideFrames--;
				} else {
					this.slideFrames = 0;
				}
			} else {
				if (this.pageAnimation && this.editMode == false && this.slideFrames != 0) {
					int distX = ((this.slideForward==true)?-1:1) * (this.slideFrames) * canvas.getWidth() / this.slideDivisor;
					this.originX += distX/ (1+(this.pageAnimationSpeed/2));
					this.slideFrames--;
				} else {
					this.slideFrames = 0;
				}
			}
		} else {
			// With no page animation, the opening menu slide uses the same formula with
			// animationSpeed.
			if (this.menuAnimation && this.editMode == false && this.slideFrames != 0)  {
				int distX = ((this.slideForward==true)?-1:1) * (this.slideFrames) * canvas.getWidth() / this.slideDivisor;
				this.originX += distX/(1+(this.animationSpeed /2));
				this.slideFrames--;
			} else {
				this.slideFrames = 0;
			}
		}
	    canvas.translate(this.originX, this.originY);

	    this.drawTileShapes(canvas);
		// The 100-alpha background icon is drawn only on still frames, beneath items.
		if (this.slideFrames == 0 && this.pageAnimating == false) {
			drawMenuButtons(canvas,100);
		}

		drawPageName(canvas);

		// With light ignition, items are hidden while the opening slide is still moving.
		boolean effect = ((this.slideFrames > 0 && this.pageAnimating == false) && (this.lightIgnition == true));
		if (effect == false) {
		drawItems(canvas);
		}
		// Counter frames add a 50-alpha background pass on top of the items, and the counter
		// advances only once the slide has ended.
		if (this.slideFrames == 0 && this.animationCounter > 0) {
			if (!this.pageAnimating)
				this.drawMenuButtons(canvas, 50);
			this.animationCounter--;
			if (this.animationCounter < 0)
				this.animationCounter = 0;
		}

		canvas.restore();
	}

	/**
	 * Draws the grid background: optional glow or guide lines first, then the filled rounded tile
	 * and its optional edge on top.
	 */
	public void drawTileShapes(Canvas canvas) {
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(this.tileColor);
		// Padded by 10 px on top, bottom and right but not on the left, matching
		// isTouchInsideGrid.
		this.tileRect.top = this.gridTop-10.0f;
		this.tileRect.bottom = this.gridBottom+10.0f;
		this.tileRect.left = this.gridLeft;
		this.tileRect.right = this.gridRight+10.0f;
		if (this.editMode) {
			// 位置調整中は基準線を表示する
			if (!this.menuPositionFix) {
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setAntiAlias(true);
				textPaint.setColor(Color.RED);
				textPaint.setStrokeWidth(10.0f);
				textPaint.setAlpha(100);
				// startY is a screen coordinate, and subtracting originY moves it into the
				// translated canvas.
				canvas.drawLine(-this.display.getWidth(), this.startY-this.originY, this.display.getWidth()*2, this.startY-this.originY, textPaint);
			}
		} else {
		    // A jump glow appears for setCurrentPage slides; a switch glow appears for page slides
		    // where pageChanging is false.
		    if (this.pageChanging == true && this.hasPageJumpColor) {
		    	fillPaint.setColor(this.pageJumpColor);
				fillPaint.setStyle(Paint.Style.STROKE);
			    fillPaint.setDither(true);
			    fillPaint.setAntiAlias(true);
			    fillPaint.setFilterBitmap(true);
			    // Eight strokes, from alpha 0 at width 75 down to alpha 20 at width 0. Narrow,
			    // brighter strokes land over wide, faint ones, and the tile fill drawn after
			    // covers their inner half.
			    for (float s = 0;s<=7;s++) {
			    	float e = s/(float)7;
			    	fillPaint.setAlpha((int)(20f*e));
			    	fillPaint.setStrokeWidth((1f-e)*75f);
				    canvas.drawRect(this.tileRect, fillPaint);
			    }
		    }
		    if (this.pageAnimating == true && !this.pageChanging && this.hasPageSwitchColor) {
		    	fillPaint.setColor(this.pageSwitchColor);
				fillPaint.setStyle(Paint.Style.STROKE);
			    fillPaint.setDither(true);
			    fillPaint.setAntiAlias(true);
			    fillPaint.setFilterBitmap(true);
			    for (float s = 0;s<=7;s++) {
			    	float e = s/(float)7;
			    	fillPaint.setAlpha((int)(20f*e));
			    	fillPaint.setStrokeWidth((1f-e)*75f);
				    canvas.drawRect(this.tileRect, fillPaint);
			    }
		    }
		}
		if (this.menuVisible) {
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.RED);
			textPaint.setStrokeWidth(10.0f);
			// setColor replaces the alpha, so setAlpha must come after it.
			textPaint.setAlpha(100);
			canvas.drawLine(this.tileRect.centerX(), -this.display.getHeight(), this.tileRect.centerX(), this.tileRect.top, textPaint);
			canvas.drawLine(this.tileRect.centerX(), this.tileRect.bottom, this.tileRect.centerX(), this.display.getHeight()*2, textPaint);
		}
		// fillPaint is shared, so the fill style and tile colour are set again after a glow pass.
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(this.tileColor);
		canvas.drawRoundRect(this.tileRect, cornerRadius, cornerRadius, fillPaint);
	    // 外線だけ引く
		if (this.showTileEdge) {
	    		fillPaint.setDither(true);
	    		fillPaint.setColor(this.tileEdgeColor);
	    		fillPaint.setStyle(Paint.Style.STROKE);
	    		fillPaint.setStrokeWidth(this.tileEdgeThickness);
			canvas.drawRoundRect(this.tileRect, cornerRadius, cornerRadius, fillPaint);
		}
	}

	/**
	 * Paints each cell of the current page in layers: edge, background, count colour, select
	 * highlight, then the icon with its title, or a number and add icon for empty cells. With the
	 * menu open or enlargement on, the selected item is then drawn again, larger, above the grid.
	 */
	public void drawItems(Canvas canvas) {
		int selectedPosition = -1;
		this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setAlpha(255);
		// Cells past the list end on the last page are left blank.
		int pageStart = (cellRects.length) * this.currentPage;


		if (!this.editMode)
			selectedPosition = this.selectedCell;

		for (int i = 0; i < cellRects.length; i++) {
			boolean isThisSelected = false;
			int itemIndex = i + pageStart;
			if (itemIndex < items.size()) {
				if (this.menuVisible == true) {
					// The selected cell is marked only on the page where it was chosen, and only
					// while the menu is open. Its normal icon and title are skipped because the
					// enlarged copy covers it.
					if (i == selectedPosition && this.selectedPage == this.currentPage)
						isThisSelected = true;
				}
				LauncherShortcut item = items.get(itemIndex);
				// Fixed items are invisible unless the menu is open.
				if (!this.menuVisible && item.isFixed()) {
					continue;
				} else {
					this.tileRect.set(cellRects[i]);

					if (this.hasItemEdge) {
					this.fillPaint.setStyle(Paint.Style.STROKE);
					this.fillPaint.setStrokeWidth(2.0f);
					this.fillPaint.setColor(this.itemEdgeColor);
						canvas.drawRoundRect(this.tileRect, cornerRadius, cornerRadius, fillPaint);
					}
					this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					this.fillPaint.setStrokeWidth(0.0f);
					if (this.hasItemBackground) {
						this.fillPaint.setColor(this.itemBackgroundColor);
						canvas.drawRoundRect(this.tileRect, cornerRadius, cornerRadius, fillPaint);
					}

					// The item's count value is used directly as an ARGB fill colour, and zero
					// alpha means no fill.
					int itemCount = item.getCount();
					if (Color.alpha(itemCount) != 0) {
						if (isThisSelected == false) {
							this.fillPaint.setColor(itemCount);
							canvas.drawRoundRect(this.tileRect, cornerRadius, cornerRadius, fillPaint);
						}
					}
					if (!this.enlargeSelected && (i) == selectedPosition && Color.alpha(this.itemSelectColor) != 0 && isThisSelected == false && !this.menuVisible) {
						this.fillPaint.setColor(this.itemSelectColor);
						canvas.drawRoundRect(this.tileRect, cornerRadius, cornerRadius, fillPaint);
					}
					if (item.isLoaded() && !item.isFixed() && isThisSelected == false) {
						BitmapDrawable icon = item.getIcon();
						if (icon != null) {
							icon.setAlpha(255);
							float offsetY = ((this.titleBelow)?0.0f:this.titleSize),
								  offsetBottom = ((this.titleBelow)?this.titleSize:0.0f);
							// The title band is removed from the top, or from the bottom when
							// titleBelow is set. The icon is then inset by (100 − factor) / 2 %
							// per side. Example: factor 95 on a 200 px box gives a 5 px inset.
							this.iconRect.set(this.tileRect.left, this.tileRect.top+offsetY, this.tileRect.right, this.tileRect.bottom-offsetBottom);
							float offsetX = ((((100 - (this.iconSizeFactor)) * this.iconRect.width())) / 200.0f);
							float offsetYD = (((100 - (this.iconSizeFactor)) * this.iconRect.height()) / 200.0f);
							// currentTimeMillis() / 100L is integer division, so the sine phase
							// moves one radian per 100 ms. The inset then grows to between 1× and
							// 2× its base value.
							if (menuVisible) {
								// メニュー表示中はアイコンを脈動させる
								float val = (float) (Math.sin(System.currentTimeMillis()/100L)+1.0);
								offsetX += ((val*offsetX)/2.0f);
								offsetYD += ((val*offsetYD)/2.0f);
							}
							this.iconRect.inset(offsetX,offsetYD);
							icon.setBounds((int) this.iconRect.left,
									(int) this.iconRect.top,
									(int) this.iconRect.right,
									(int) this.iconRect.bottom);
							icon.draw(canvas);
						}
						// Each title is drawn twice at the same point: a black outline, then a
						// fill in titleColor. Text is cut to the tile width first.
						if (this.hideTitles == false) {
							String title = item.getLabel();
							textPaint.setFlags(textPaint.ANTI_ALIAS_FLAG);
							textPaint.setStrokeWidth(1.0f);
							textPaint.setColor(Color.BLACK);
							textPaint.setStyle(Paint.Style.STROKE);
							textPaint.setTextSize(this.titleSize);
							title = ellipsize(textPaint, title, this.tileRect.width());
							if (title != null) {
								float textWidth = textPaint.measureText(title);
								Paint.FontMetrics fm = textPaint.getFontMetrics();
								float textHeight = this.titleSize;
								float x = (this.tileRect.right / 2) + (this.tileRect.left / 2);
								float y = this.tileRect.top;
								float mulY = ((this.titleBelow)?this.tileRect.height()-textHeight-2.0f:0.0f);
									x -= (textWidth / 2.0f);
								y += mulY;
								y += (textHeight / 2);
								// Subtracting the mean of ascent and descent centres the glyphs on
								// y, the middle of the title band.
								y -= ((fm.ascent + fm.descent) / 2);
								canvas.drawText(title, x, y,textPaint);
								textPaint.setStrokeWidth(0.0f);
								textPaint.setColor(this.titleColor);
								textPaint.setStyle(Paint.Style.FILL);
								canvas.drawText(title, x, y,textPaint);
							}
						}
					} else {
						// Shows the 1-based absolute slot number, sized so the text roughly fits.
						// Example: a 170 px tile and "# 12" give 170 / 4 × 0.7 ≈ 29.8.
						if (!item.isFixed() && this.hideTitles == false && this.menuVisible) {
							String text = "# "+(itemIndex+1);
							float textstrokew = 3.0f;
								textPaint.setFlags(textPaint.ANTI_ALIAS_FLAG);
								textPaint.setStrokeWidth(textstrokew);
								textPaint.setColor(Color.BLACK);
								textPaint.setStyle(Paint.Style.STROKE);
							float textSize = this.tileRect.width()/text.length();
								textPaint.setTextSize((float)textSize*0.7f);

							float textWidth = textPaint.measureText(text);
							Paint.FontMetrics fm = textPaint.getFontMetrics();
							float textHeight = this.titleSize;
							float x = (this.tileRect.right / 2) + (this.tileRect.left / 2);
							float y = this.tileRect.top;
							float mulY = ((this.titleBelow)?this.tileRect.height()-textHeight-2.0f:0.0f);
								x -= (textWidth / 2.0f);
							y += mulY;
							y += textHeight;
							y -= ((fm.ascent + fm.descent) / 2);
							
								canvas.drawText(text, x, y,textPaint);
								textPaint.setStrokeWidth(0.0f);
								textPaint.setColor(this.titleColor);
								textPaint.setStyle(Paint.Style.FILL);
								canvas.drawText(text, x, y,textPaint);
						}
						if (this.menuVisible || !item.isFixed()) {
							// The selected cell also reaches this branch, so its placeholder lies
							// under the enlarged tile drawn after the loop.
							if (addIconDrawable == null) {
								Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable._lan_ic_input_add);
								addIconDrawable = new BitmapDrawable(bitmap);
							}
							BitmapDrawable addIcon = addIconDrawable;
							if (addIcon != null) {
								addIcon.setAlpha(255);
								RectF rect = new RectF(this.tileRect.left, this.tileRect.top+this.titleSize, this.tileRect.right, this.tileRect.bottom);
								rect.inset(rect.width()/4.0f,rect.height()/4.0f);
								addIcon.setBounds((int) rect.left, (int) rect.top,
									(int) rect.right, (int) rect.bottom);
								addIcon.draw(canvas);
							}
						}
					}
				}
			}
		}
		// selectedIndex is absolute, so this copy shows the item chosen earlier even if it
		// belonged to another page.
		if (selectedPosition >= 0 && this.selectedIndex < items.size()) {
			LauncherShortcut item = items.get(this.selectedIndex);
			if (this.menuVisible || (!item.isFixed() && this.enlargeSelected)) {
				this.tileRect.set(cellRects[selectedPosition]);
				textPaint.setFlags(textPaint.ANTI_ALIAS_FLAG);
				// With the menu hidden, a loaded item dims the whole canvas with
				// selectedMaskColor. Otherwise one of three fixed colours is picked: first frames
				// after opening, normal, or drag.
				if (!this.menuVisible && item.isLoaded()) {
					canvas.drawColor(this.selectedMaskColor);
					this.fillPaint.setColor(this.itemSelectColor);
				} else {
					if (this.dragMode == false) {
						if (this.justOpened == false)
							this.fillPaint.setColor(Color.rgb(0xff, 0x8c, 0x00));
						else
							this.fillPaint.setColor(Color.rgb(0xff, 0xcc, 0x99));
					} else {
						this.fillPaint.setColor(Color.rgb(0xff, 0x45, 0x00));
						// During a drag the enlarged tile is centred on the last touch point.
						// touchX and touchY are grid-local, matching the translated canvas.
						float offsetX = this.touchX-((this.tileRect.right+this.tileRect.left)/2),
							  offsetY = this.touchY-((this.tileRect.top+this.tileRect.bottom)/2);
						this.tileRect.offset(offsetX, offsetY);
					}
				}
				float aTitleSize = this.titleSize;

				// The cap is 0 × height, so animationOffset is at most 0 after this line, and
				// moveFinished turns true once it reaches 0.
				this.animationOffset += 80;
				this.animationOffset = Math.min((int)(0f*this.tileRect.height()),this.animationOffset);
				this.moveFinished = (this.animationOffset >= (int)(0f*this.tileRect.height()))?true:false;
				if (this.justOpened)
					aTitleSize = 0;
				// The tile is raised by the title band, except on the first frames after opening.
				this.tileRect.top -= (aTitleSize+(this.animationOffset));
				int offsetTextW = (int)((this.tileRect.width()/5.0f));
				// With the menu hidden, the highlight is widened by a fifth of the width per side,
				// then narrowed back so the icon keeps the cell width.
				if (!this.menuVisible)
					this.tileRect.inset(-offsetTextW, 0);
				canvas.drawRoundRect(this.tileRect, cornerRadius, cornerRadius, fillPaint);
				if (!this.menuVisible) {
					this.tileRect.inset(offsetTextW, 0);
				}
				this.tileRect.bottom -= ((this.animationOffset)+(int)(aTitleSize));
				aTitleSize = this.titleSize;
				iconRect.set(this.tileRect);
				// With the menu open, a second, wider rounded shape with triple corner radius is
				// drawn behind the icon.
				if (this.menuVisible) {
					iconRect.inset(-iconRect.width()/5.0f,0);
					canvas.drawRoundRect(iconRect, cornerRadius*3, cornerRadius*3, fillPaint);
				}
				textPaint.setSubpixelText(true);
				float textstrokew = 4.0f;
				textPaint.setStrokeWidth(textstrokew);
				textPaint.setColor(Color.RED);
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setTextSize(this.titleSize*1.5f);
				if (item.isLoaded() && !item.isFixed()) {
					BitmapDrawable icon = item.getIcon();
					if (icon != null) {
						icon.setAlpha(255);
						icon.setBounds((int) (this.tileRect.left), (int) (this.tileRect.top), 
										(int) (this.tileRect.right), (int) (this.tileRect.bottom));
						icon.draw(canvas);
					}
					if (this.hideTitles == false) {
						String title = item.getLabel();
						if (title != null) {
							float textWidth = textPaint.measureText(title);
							Paint.FontMetrics fm = textPaint.getFontMetrics();
							float textHeight = (int) aTitleSize;
							float x = (this.tileRect.right / 2) + (this.tileRect.left / 2);
							// The enlarged title uses 1.5× the text size, is raised a quarter tile
							// height, and is moved up by titleSelectedAdjust. It is not shortened
							// to fit.
							float y = this.tileRect.top-(this.tileRect.height()/4.0f);
							x -= (textWidth / 2.0f);
							y += (int)(textHeight);
							y -= this.titleSelectedAdjust;
							y -= ((fm.ascent + fm.descent) / 2);
							canvas.drawText(title, x, y,textPaint);
							textPaint.setStrokeWidth(0.0f);
							textPaint.setColor(this.titleColor);
							textPaint.setStyle(Paint.Style.FILL);
							canvas.drawText(title, x, y,textPaint);
						}
					}
				} else {
					if (!item.isFixed() && this.hideTitles == false) {
						String title = "# "+(this.selectedIndex+1);
						float textWidth = textPaint.measureText(title);
						Paint.FontMetrics fm = textPaint.getFontMetrics();
						float x = (this.tileRect.right / 2) + (this.tileRect.left / 2);
						float y = (this.tileRect.top/2)+(this.tileRect.bottom/2);
						x -= (textWidth / 2.0f);
						y -= ((fm.ascent + fm.descent) / 2);
						canvas.drawText(title, x, y,textPaint);
						textPaint.setStrokeWidth(0.0f);
						textPaint.setColor(this.titleColor);
						textPaint.setStyle(Paint.Style.FILL);
						canvas.drawText(title, x, y,textPaint);
					}
				}
			}
		}
		if (this.editMode) {
			this.tileRect.top = this.gridTop-10.0f;
			this.tileRect.bottom = this.gridBottom+10.0f;
			this.tileRect.left = this.gridLeft;
			this.tileRect.right = this.gridRight+10.0f;
			this.fillPaint.setColor(Color.YELLOW);
			this.fillPaint.setStyle(Paint.Style.STROKE);
		    this.fillPaint.setDither(true);
		    this.fillPaint.setAntiAlias(true);
		    this.fillPaint.setFilterBitmap(true);
		    // Edit-mode glow around the padded grid: 21 strokes, from alpha 0 at width 45 to alpha
		    // 20 at width 0.
		    for (float s = 0;s<=20;s++) {
		    	float e = s/(float)20;
		    	this.fillPaint.setAlpha((int)(20f*e));
		    	this.fillPaint.setStrokeWidth((1f-e)*45f);
			    canvas.drawRect(this.tileRect, this.fillPaint);
		    }
		}

	}

	/**
	 * Returns null or empty input unchanged. Otherwise it drops one trailing character at a time
	 * and appends "..." until the text fits w. If nothing fits, only "..." is left. Each step
	 * measures the text again, so cost grows with length.
	 */
	public String ellipsize(Paint paint, String str, double w)
	{
		if (paint == null || str == null || str.length() <= 0)
			return str;
		float width = paint.measureText(str);
		String toInit = str;
		while ((str != null) && (width > w))
		{
			try {
				toInit = toInit.substring(0, toInit.length() - 1);
			} catch(StringIndexOutOfBoundsException e) {
				toInit = "";
			}
			str = toInit + "...";
			if (toInit.length() == 0)
				break;
			width = paint.measureText(str);
		}
		return str;
	}

	public void drawPageName(Canvas canvas) {
		// Page names are hidden during page slides, and also when disabled, unless the menu is
		// open. With names disabled and the menu open, pageNames is null, so an empty title is
		// drawn.
		if ((this.pageAnimating && !this.menuVisible) || (this.hidePageNames && !this.menuVisible))
			return;
		int curPage = this.currentPage;
		int originX = this.originX;
		int originY = this.originY;

		// Builds a square with side equal to the shorter display side. It is moved to the far side
		// when the grid's centre lies in the left or upper half, then shrunk by
		// backgroundIconSize. Example: 1080 side at size 70 gives inset 162 and a 756 px square.
		int bgW = Math.min(display.getWidth(),display.getHeight());
		if (this.centerX < display.getWidth()/2)
			originX = originX-(display.getWidth()-bgW);
		if (this.centerY < display.getHeight()/2)
			originY = originY-(display.getHeight()-bgW);
		int bgImageInset = (int)(((100-this.backgroundIconSize)*bgW)/200);
		originX = originX-bgImageInset;
		originY = originY-bgImageInset;
		bgW = bgW-(bgImageInset*2);
		textPaint.setFlags(textPaint.ANTI_ALIAS_FLAG);
		textPaint.setStrokeWidth(2);
		textPaint.setColor(Color.DKGRAY);
		int alpha = Color.alpha(this.pageDefaultColor);
		textPaint.setAlpha(alpha);
		textPaint.setTextSize(this.pageIndicatorSize*5);

		textPaint.setStyle(Paint.Style.STROKE);
		String title = "";
		if (this.pageNames != null && curPage < this.pageNames.length)
			title = this.pageNames[curPage];
		float textWidth = textPaint.measureText(title);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Negating the origin turns screen coordinates into the translated canvas.
		this.tileRect.set(-originX,-originY,bgW-originX,bgW-originY);
		float x = (this.tileRect.right / 2) + (this.tileRect.left / 2);
		float baseY;
		float spanY;
		// The name goes on the side away from the grid. If the grid is in the upper half, y = top
		// / 4 + 3 × bottom / 4, three quarters down the square. Otherwise y = 3 × top / 4 + bottom
		// / 4, a quarter down.
		if (this.centerY < display.getHeight()/2) {
			baseY = this.tileRect.top/4;
			spanY = this.tileRect.bottom*3;
		} else {
			baseY = (this.tileRect.top*3)/4;
			spanY = this.tileRect.bottom;
		}
		x -= (textWidth / 2.0f);
		// The text is five times pageIndicatorSize, which layoutGrid does not scale by density.
		// The outline takes the page colour's alpha and the fill uses the full page colour.
		float y = baseY+(spanY/4);
		y -= ((fm.ascent + fm.descent) / 2);
		canvas.drawText(title, x, y,textPaint);
		textPaint.setStrokeWidth(0.0f);
		textPaint.setColor(this.pageDefaultColor);
		textPaint.setStyle(Paint.Style.FILL);
		
		canvas.drawText(title, x, y,textPaint);
	}

	public void drawMenuButtons(Canvas canvas, int alpha) {
		// The setting gates every image below, including the edit-mode position icon.
		if (!(this.showBackgroundIcon))
			return;

		int originX = this.originX;
		int originY = this.originY;

		int bgW = Math.min(display.getWidth(),display.getHeight());
		if (this.centerX < display.getWidth()/2)
			originX = originX-(display.getWidth()-bgW);
		if (this.centerY < display.getHeight()/2)
			originY = originY-(display.getHeight()-bgW);
		int bgImageInset = (int)(((100-this.backgroundIconSize)*bgW)/200);
		originX = originX-bgImageInset;
		originY = originY-bgImageInset;
		bgW = bgW-(bgImageInset*2);
		
		// With the menu open, a settings or rotated drag image fills the square. It is decoded
		// from resources on every call.
		if (this.menuVisible) {
			BitmapDrawable bgImage = null;
			if (!this.dragMode) {
				Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable._lan_ic_menu_settings);
				bgImage = new BitmapDrawable(bitmap);
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable._lan_ic_item_drag);
				Matrix matrix = new Matrix();
				matrix.postRotate(45f);
				
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, 
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				
				bgImage = new BitmapDrawable(bitmap);
			}
			bgImage.setAlpha(alpha);
			bgImage.setBounds(-originX,
							-originY,
							bgW-originX,
							bgW-originY);
			bgImage.draw(canvas);
		}

		// With the menu hidden and a non-fixed item selected, that item's own icon is drawn large
		// in the square at the given alpha. Edit mode turns this off.
		int posiTmp = (int)((this.editMode == true)?-1:this.selectedCell);

	    if (posiTmp >= 0 && !this.pageAnimating && this.selectedIndex < items.size()) {
	    	 LauncherShortcut item = items.get(this.selectedIndex);
	    	if (!item.isFixed()) {

	    		BitmapDrawable bgImage = null;
		    	if (!this.menuVisible) {
		    		bgImage = item.getIcon();
		    		if (bgImage != null)
		    			bgImage.setAlpha(alpha);
		    	}

				if (bgImage != null) {
		    		bgImage.setBounds(-originX,
							-originY,
							bgW-originX,
							bgW-originY);
					bgImage.draw(canvas);
				}
			}
		}

		// Edit mode adds the position image, rotated 45 degrees, over the same square.
		if (this.editMode) {
			Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable._lan_ic_position_xy);
			int angle = 45;
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, 
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			BitmapDrawable bgImage = new BitmapDrawable(bitmap);

			bgImage.setAlpha(alpha);
    		bgImage.setBounds(-originX,
						-originY,
						bgW-originX,
						bgW-originY);
			bgImage.draw(canvas);
		}
	}

	/**
	 * Changes the page directly, wrapping values past maxPage to 0, with no slide and nothing
	 * saved.
	 */
	public void setPageIndex(int pageIndex) {
		this.currentPage = (pageIndex>this.maxPage)?0:pageIndex;
	}

	 public int getSelectedIndex() {
		 return this.selectedIndex;
	 }

	/**
	 * Equals (maxPage + 1) × cellsPerPage. Example: 2 pages × 18 cells = 36.
	 */
	public int getTotalCellCount() {
		return this.cellsPerPage + (this.maxPage * this.cellsPerPage);
	}

	public int getCenterX() {
		return this.centerX;
	}

	public int getCenterY() {
		return this.centerY;
	}

	public int getCurrentPage() {
		return this.currentPage;
	}

	/**
	 * cellsPerPage and cellRects.length are both set from columns × rows in layoutGrid, so this
	 * matches the absolute indexing used elsewhere.
	 */
	public int toAbsoluteIndex(int cellIndex) {
		return cellIndex + (this.currentPage * this.cellsPerPage);
	}

	public boolean isPageAnimating() {
		return this.pageAnimating;
	}

	public boolean isAnimationDone() {
			return this.moveFinished;
		}

	/**
	 * Converts a screen point with the origin from the last draw and stores it as the touch point
	 * for the other touch methods. Each cell is grown by 5 px, so where neighbours overlap the
	 * higher index wins. Returns −1 when no cell contains the point.
	 */
	public int findCellAt(float x, float y) {
		int index = -1;
		x-=(float)this.originX;
		y-=(float)this.originY;
		this.touchX = x;
		this.touchY = y;
		for (int i = 0; i < cellRects.length; i++) {
			 RectF rectInset = new RectF();
			 rectInset.set(cellRects[i]);
			 rectInset.inset(-5, -5);
			if (rectInset.contains(x, y)) {
				index = i;
			}
		}
		return index;
	}

	public int getSelectedCell() {
		return this.selectedCell;
	}

 	public int getMenuBottom() {
		return this.menuBottom;
	}

	public int getCellsPerPage() {
		return this.cellsPerPage;
	}

	public int getMaxPage() {
		return this.maxPage;
	}

	public int getStartY() {
		return this.startY;
	}

	/**
	 * Maps a cell on the current page to its item, returning null when the cell is negative or
	 * past the list end.
	 */
	public LauncherShortcut getItemAt(int position) {
		LauncherShortcut result = null;
		int numItems = items.size();
		int dragPosition = this.currentPage*(this.cellRects.length) + position;
		if (position >= 0 && dragPosition >= 0 && numItems > dragPosition) {
		result = items.get(dragPosition);
		}
		return result;
	}

}
