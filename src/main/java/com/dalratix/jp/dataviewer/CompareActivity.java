/*
 * Runs a two-pane lap screen, with a list fragment in the left frame and a selected-lap fragment
 * in the right frame, linked by listeners set in onCreate. A selection in the list asks the right
 * pane to update. While that update runs, the list is locked and both graph actions are dimmed.
 * When it finishes, the reported lap count decides which toolbar action is shown and enabled. The
 * action items are created in onCreateOptionsMenu and kept in fields that the callbacks check for
 * null, so callbacks that arrive before the menu exists leave the toolbar alone.
 */
package com.dalratix.jp.dataviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.util.Utility;

import java.util.List;

public class CompareActivity extends BaseActivity {
    private LapViewListFragment mListFragment = null;
    private LapViewSelectedLapFragment mSelectedLapFragment = null;
    /**
     * Null until onCreateOptionsMenu runs; every listener callback checks these before touching
     * them.
     */
    private MenuItem menuItemGraph = null;
    private MenuItem menuItemCmpGraph = null;

    public static final String PARA_SEL_PATH = "select_file";
    public static final String PARA_FILE_TYPE = "filetype";
    public static final String PARA_FILE_NAME = "filename";
    public static final String PARA_FILE_TIMESTAMP = "filetimestamp";
    public static final String PARA_FILE_SIZE = "filesize";
    public static final String PARA_BASE_FILE_NAME = "basefilename";
    public static final int REQUEST_CODE_GRAPH_ACTIVITY = 1;
    public static final int REQUEST_CODE_COMPARISON_GRAPH_ACTIVITY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without both storage and location permission the activity closes before inflating its
        // layout, so nothing below runs and both fragment fields stay null.
        if (!Utility.storagePermissionIsGranted(this) || !Utility.locationPermissionIsGranted(this)) {
            finish();
            return;
        }

        //ヒストリバックが溜まっている場合
        FragmentManager localFragmentManager = getSupportFragmentManager();
        List<Fragment> listFragment = getSupportFragmentManager().getFragments();
        // When the first fragment the manager holds is an AlertDialogFragment, the top back-stack
        // entry is popped before the layout is set up.
        if (listFragment != null && listFragment.size() > 0 && listFragment.get(0) instanceof AlertDialogFragment) {
            localFragmentManager.popBackStack();
        }

        setContentView(R.layout.compare_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // On first creation both panes are new. On recreation the fragments the manager restored
        // into each frame are reused, and a new one is made only when a frame holds something
        // else.
        if (savedInstanceState == null) {
            // 新しく生成
            mListFragment = new LapViewListFragment();
            mSelectedLapFragment = new LapViewSelectedLapFragment();
        } else {
            // Fragmentを取得
            // 前回保存されたインスタンスを取得している場合
            // リストフラグメント再設定
            Fragment fragment = localFragmentManager.findFragmentById(R.id.frameLayoutLapViewLeft);
            if (fragment instanceof LapViewListFragment) {
                mListFragment = (LapViewListFragment) fragment;
            } else {
                mListFragment = new LapViewListFragment();
            }

            // 選択状態ラップ点情報フラグメント再設定
            fragment = localFragmentManager.findFragmentById(R.id.frameLayoutLapViewRight);
            if (fragment instanceof LapViewSelectedLapFragment) {
                mSelectedLapFragment = (LapViewSelectedLapFragment) fragment;
            } else {
                mSelectedLapFragment = new LapViewSelectedLapFragment();
            }
        }

        // リスナー設定
        //noinspection ConstantConditions
        mListFragment.setListener(new LapViewListFragment.Listener() {
            @Override
            public void onSelected() {
                // The list only triggers a refresh of the right pane; progress comes back through
                // the right pane's own listener below.
                if (mSelectedLapFragment != null) {
                    mSelectedLapFragment.update();
                }
            }
        });

        // Start and finish callbacks bracket each refresh: start locks the list and dims both
        // actions, and finish sets the toolbar from the lap count and unlocks the list.
        mSelectedLapFragment.setListener(new LapViewSelectedLapFragment.Listener() {
            @Override
            public void onSelectedLapUpdateStarted() {
                if (mListFragment != null) {
                    // This call is made on whatever thread calls back, while the menu changes
                    // below are posted to the UI thread.
                    mListFragment.setSelectable(false);
                }

                // runOnUiThread runs the change at once on the UI thread and queues it otherwise,
                // so the menu update works whichever thread reports the start.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (menuItemGraph != null) {
                            menuItemGraph.setEnabled(false);                    // グラフ表示アクションを無効化
                            // Alpha 64 out of 255 leaves the icon at roughly a quarter opacity,
                            // which marks the action as unavailable; 255 restores it.
                            menuItemGraph.getIcon().setAlpha(64);
                        }
                        if (menuItemCmpGraph != null) {
                            menuItemCmpGraph.setEnabled(false);                 // 比較表示アクションを無効化
                            menuItemCmpGraph.getIcon().setAlpha(64);
                        }
                    }
                });
            }

            @Override
            public void onSelectedLapUpdateFinished(final int selectedLapCount) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, a count of 1 shows and enables the single-lap graph and
                        // hides the comparison, and 2 does the reverse. Counts of 0 or 3 and above
                        // keep the graph visible but disabled and hide the comparison.
                        if (selectedLapCount == 1) {
                            // 1つ選択
                            if (menuItemGraph != null) {
                                menuItemGraph.setVisible(true);
                                menuItemGraph.setEnabled(true);         // グラフ表示アクションを有効化
                                menuItemGraph.getIcon().setAlpha(255);  // 半透明を解除
                            }

                            if (menuItemCmpGraph != null) {
                                menuItemCmpGraph.setVisible(false);     // 比較表示アクションを非表示にする
                                menuItemCmpGraph.setEnabled(false);     // 比較表示アクションを無効化
                                menuItemCmpGraph.getIcon().setAlpha(64);
                            }
                        } else if (selectedLapCount == 2) {
                            // 2つ選択
                            if (menuItemGraph != null) {
                                menuItemGraph.setVisible(false);        // グラフ表示アクションを非表示にする
                                menuItemGraph.setEnabled(false);        // グラフ表示アクションを無効化
                                menuItemGraph.getIcon().setAlpha(64);
                            }

                            if (menuItemCmpGraph != null) {
                                menuItemCmpGraph.setVisible(true);      // 比較表示アクションを表示する
                                menuItemCmpGraph.setEnabled(true);      // 比較表示アクションを有効化
                                menuItemCmpGraph.getIcon().setAlpha(255);
                            }
                        } else {
                            // 選択無し or 3つ以上選択
                            if (menuItemGraph != null) {
                                menuItemGraph.setVisible(true);     // グラフ表示アクションを表示する
                                menuItemGraph.setEnabled(false);    // グラフ表示アクションを無効化
                                menuItemGraph.getIcon().setAlpha(64);
                            }

                            if (menuItemCmpGraph != null) {
                                menuItemCmpGraph.setVisible(false);     // 比較表示アクションを非表示にする
                                menuItemCmpGraph.setEnabled(false);     // 比較表示アクションを無効化
                                menuItemCmpGraph.getIcon().setAlpha(64);
                            }
                        }

                        // The list is made selectable again whatever the count, and only after the
                        // menu has been adjusted, because it runs inside the same runnable.
                        if (mListFragment != null) {
                            mListFragment.setSelectable(true);
                        }
                    }
                });
            }
        });

        // フラグメント動的配置
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayoutLapViewLeft, mListFragment);
        transaction.replace(R.id.frameLayoutLapViewRight, mSelectedLapFragment);
        transaction.commit();

        // 画面トラッキングの設定
        setTreasureScreen(TreasureEvent.Screen.LAP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request and result codes are not checked: returning from any started activity refreshes
        // the list's favourites.
        if (mListFragment != null) {
            mListFragment.updateOnlyFavorites();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids 10, 5 and 90 are the values onOptionsItemSelected compares against, so they
        // must stay in step with it.
        menuItemGraph = menu.add(0, 10, 0, // groupId, itemId, order
                getResources().getString(R.string.menu_viewer));
        menuItemGraph.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemGraph.setIcon(R.drawable.menu_viewer);
        menuItemGraph.setVisible(true);
        // The graph action starts visible but disabled until a finished update reports exactly one
        // selected lap.
        menuItemGraph.setEnabled(false);        // グラフ表示を無効化
        menuItemGraph.getIcon().setAlpha(64);   // アクション全体を半透明に

        menuItemCmpGraph = menu.add(1, 5, 0,    // groupid, itemid, order
                getResources().getString(R.string.menu_comparison_graph_view));
        menuItemCmpGraph.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemCmpGraph.setIcon(R.drawable.menu_compareview);
        // The comparison action starts hidden and appears only when an update reports two selected
        // laps.
        menuItemCmpGraph.setVisible(false);     // 比較表示を非表示にする
        menuItemCmpGraph.setEnabled(false);     // 比較表示を無効化
        menuItemCmpGraph.getIcon().setAlpha(64);// アクション全体を半透明に

        MenuItem menuItemSettings = menu.add(2, 90, 0,
                getResources().getString(R.string.menu_option_settings));
        menuItemSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemSettings.setIcon(R.drawable.menu_option_setting);
        menuItemSettings.setVisible(true);
        menuItemSettings.setEnabled(true);
        menuItemSettings.getIcon().setAlpha(255);

        // Both panes are refreshed only after the item fields are set, so any callbacks that
        // follow find the items instead of skipping them on null.
        if (mListFragment != null) {
            mListFragment.update();
        }

        if (mSelectedLapFragment != null) {
            mSelectedLapFragment.update();
        }
        return true;
    }

    // optionmenuの選択値取得しアクティビティ遷移
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both the graph id and the comparison id lead to the same call on the selected-lap pane.
        if (itemId == 10 || itemId == 5) {
            if (mSelectedLapFragment != null) {
                mSelectedLapFragment.transitToGraphScreen();
            }
        } else {
            // The settings item and anything else go to the base class; its return value is
            // ignored and true is always returned.
            super.onOptionsItemSelected(item);
        }

        return true;
    }
}
