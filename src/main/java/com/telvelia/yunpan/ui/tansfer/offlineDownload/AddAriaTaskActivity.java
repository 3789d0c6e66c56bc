/*
 * Lets the user queue offline downloads in two ways: a link tab, where pasted text is split into
 * links and routed by pattern, and a torrent tab, which lists .torrent files found on the phone
 * and uploads a chosen one. Plain http/https/ftp links go out in one aria2 JSON-RPC add call.
 * Magnet and .torrent links are joined with new lines and sent in one qBittorrent add, started
 * from the aria2 success callback so the two requests run one after the other. Every path ends in
 * notifyAddResult, and isAriaDownload keeps which engine succeeded last. The torrent scan runs on
 * a background thread and posts its grouped result to the UI thread.
 */
package com.telvelia.yunpan.ui.tansfer.offlineDownload;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.RecyclerViewAdapter.TorrentListAdapter;
import com.telvelia.yunpan.model.oneos.api.download.OneOSAriaTaskAPI;
import com.telvelia.yunpan.model.oneos.api.download.QbtManageTaskAPI;
import com.telvelia.yunpan.model.oneos.aria.AriaCmd;
import com.telvelia.yunpan.model.oneos.qbt.TorrentFile;
import com.telvelia.yunpan.model.oneos.qbt.TorrentSection;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.SDCardUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Adds offline downloads on the device: typed links (http, https, ftp go to aria2; magnet and
 * .torrent links to qBittorrent) or a .torrent file of the phone (uploaded to qBittorrent). After
 * an add, "see tasks" opens AriaNewActivity on the tab of the task added last.
 */
public class AddAriaTaskActivity extends BaseActivity implements View.OnClickListener {

    /** How deep the phone's storages are searched for .torrent files. */
    private static final int TORRENT_SCAN_DEPTH = 4;

    /**
     * Tab headers and underlines, switched as pairs by showTab.
     */
    private TextView mLinkAddTv, mBtAddTv, mLinkLine, mBtLine;
    private View mLayoutLinkNav, mLayoutBtNav, mAddTipsLayout;
    private EditText mUriTxt;
    private Button mDownloadBtn;
    private EmptyLayout mEmptyLayout;

    /**
     * The adapter is built over this same list object, so loadLocalTorrents refills it in place
     * instead of assigning a new list.
     */
    private TorrentListAdapter mAdapter;
    private final List<TorrentSection> mTorrentList = new ArrayList<>();

    /**
     * Read once in onCreate; when null, adding links and confirming a torrent upload return
     * without a request, and the scan skips the download folder.
     */
    private LoginSession mLoginSession;
    /** Which tab "see tasks" opens: the link (aria2) tab when a link was added last. */
    private boolean isAriaDownload = false;

    /**
     * The layout must be set before any view lookup; initTorrentViews starts the torrent scan
     * right away, so that tab fills in while the link tab is on screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_aria_task);
        initSystemBarStyle();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
        initTorrentViews();
    }

    private void initViews() {
        $(R.id.btn_back, this);
        mLinkAddTv = $(R.id.link_add, this);
        mBtAddTv = $(R.id.bt_add, this);
        mLinkLine = $(R.id.line_link);
        mBtLine = $(R.id.line_bt);
        mLayoutLinkNav = $(R.id.layout_nav_link_down);
        mLayoutBtNav = $(R.id.layout_nav_bt_down);
        mUriTxt = $(R.id.editext_uri);
        // watcher is a field with an initializer, so it already exists when onCreate reaches this
        // line.
        mUriTxt.addTextChangedListener(watcher);
        mDownloadBtn = $(R.id.btn_download, this);
        mAddTipsLayout = $(R.id.layout_addtask_tip, View.GONE);
        $(R.id.text_see_task, this);
        $(R.id.iv_close, this);
        // The link tab is the one shown first.
        showTab(true);
    }

    /**
     * One listener for all clickable views, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.link_add:
                showTab(true);
                break;
            case R.id.bt_add:
                showTab(false);
                break;
            case R.id.iv_close:
                mAddTipsLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_download:
                addLinks(mUriTxt.getText().toString());
                break;
            case R.id.text_see_task:
                // The extra picks the tab of the task list; this screen then finishes, so the task
                // list takes its place.
                Intent intent = new Intent(this, AriaNewActivity.class);
                intent.putExtra("isAriaDownload", isAriaDownload);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * true shows the link tab and false the torrent tab; each pair gets opposite values, so only
     * one header is highlighted and one panel shown. Underlines become INVISIBLE and keep their
     * space, while panels become GONE.
     */
    private void showTab(boolean link) {
        mLinkAddTv.setTextColor(getResources().getColor(link ? R.color.primary : R.color.txt_file_gray));
        mBtAddTv.setTextColor(getResources().getColor(link ? R.color.txt_file_gray : R.color.primary));
        mLinkLine.setVisibility(link ? View.VISIBLE : View.INVISIBLE);
        mBtLine.setVisibility(link ? View.INVISIBLE : View.VISIBLE);
        mLayoutLinkNav.setVisibility(link ? View.VISIBLE : View.GONE);
        mLayoutBtNav.setVisibility(link ? View.GONE : View.VISIBLE);
    }

    /**
     * The download button is enabled only while the text has a non-blank character; typing also
     * hides the tip left by an earlier success.
     */
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() > 0) {
                mAddTipsLayout.setVisibility(View.GONE);
                mDownloadBtn.setEnabled(true);
            } else {
                mDownloadBtn.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Splits the text into links (blanks and new lines separate them) and sends the http/https/ftp
     * ones to aria2, then the magnet and .torrent ones to qBittorrent; one bad link stops it all.
     */
    private void addLinks(String text) {
        ArrayList<String> ariaLinks = new ArrayList<>();
        StringBuilder btUrls = new StringBuilder();
        for (String link : text.trim().split("\\s+")) {
            String lower = link.toLowerCase(Locale.ROOT);
            // Matching uses the lowercased copy, but the link is kept as typed; the .torrent test
            // comes before the general http test, so torrent URLs over http(s) go to qBittorrent,
            // while an ftp .torrent link falls to aria2.
            if (lower.startsWith("magnet:?") || lower.matches("https?://.+\\.torrent([?#].*)?")) {
                btUrls.append(btUrls.length() > 0 ? "\n" : "").append(link);
            } else if (lower.matches("(https?|ftp)://.+")) {
                ariaLinks.add(link);
            } else {
                // The check runs before any request, so one unknown token means nothing at all is
                // sent.
                ToastHelper.showToast(R.string.tip_add_task_link_error);
                return;
            }
        }
        // Format errors are still reported without a session; only the sending is skipped.
        if (mLoginSession == null) {
            return;
        }
        // Every token landed in one of the two groups, so at least one is non-empty here.
        if (ariaLinks.isEmpty()) {
            addBtUrls(btUrls.toString());
        } else {
            addAriaLinks(ariaLinks, btUrls.toString());
        }
    }

    /**
     * Packs all plain links into one add-URI command for the "/jsonrpc" endpoint.
     */
    private void addAriaLinks(ArrayList<String> links, final String btUrls) {
        AriaCmd cmd = new AriaCmd();
        cmd.setEndUrl("/jsonrpc");
        cmd.setAction(AriaCmd.AriaAction.ADD_URI);
        cmd.setContentList(links);
        OneOSAriaTaskAPI api = new OneOSAriaTaskAPI(mLoginSession);
        api.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String url, String result) {
                // Set before the torrent step; a later qBittorrent success sets it back to false,
                // so with both kinds the task list opens on the torrent tab.
                isAriaDownload = true;
                if (btUrls.isEmpty()) {
                    notifyAddResult(true);
                } else {
                    // The torrent links go out only after aria2 accepted its part; on aria2
                    // failure they are not sent.
                    addBtUrls(btUrls);
                }
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                notifyAddResult(false);
            }
        });
        api.doOperateAriaTask(cmd);
    }

    /**
     * urls holds one or more links separated by new lines; the loading view is shown here too
     * because this path can start without addAriaLinks.
     */
    private void addBtUrls(String urls) {
        showLoading(R.string.loading, true);
        QbtManageTaskAPI api = new QbtManageTaskAPI(mLoginSession);
        api.setOnListener(btListener);
        api.addUrl(urls);
    }

    /** Answers of the qBittorrent adds; the torrent upload answers on a worker thread. */
    private final QbtManageTaskAPI.OnManageListener btListener = new QbtManageTaskAPI.OnManageListener() {
        @Override
        public void onStart(String url) {
        }

        // Used by both the link add and the file upload; the answer is posted to the UI thread
        // because it touches views.
        @Override
        public void onSuccess(String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isAriaDownload = false;
                    notifyAddResult(true);
                }
            });
        }

        @Override
        public void onFailure(String url, int errorNo, String strMsg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAddResult(false);
                }
            });
        }
    };

    /** Success clears the links and offers the task list; failure says so. */
    private void notifyAddResult(boolean ok) {
        // Ends the loading view started by any of the add paths, whatever the outcome.
        dismissLoading();
        if (ok) {
            // Clearing the text goes through watcher and disables the download button until new
            // text is typed.
            mUriTxt.getText().clear();
            mAddTipsLayout.setVisibility(View.VISIBLE);
        } else {
            ToastHelper.showToast(R.string.tip_aria_add_failed);
        }
    }

    private void initTorrentViews() {
        // Starts hidden; loadLocalTorrents shows it only when the scan finds nothing.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_file_empty);
        mEmptyLayout.setEmptyContent(R.string.s9_no_local_torrent);
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mAdapter = new TorrentListAdapter(this, mTorrentList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The list mixes folder header rows and file rows; only file rows open the dialog.
                TorrentSection section = mAdapter.getItem(position);
                if (section != null && !section.isHeader) {
                    showAddDialog(section.t);
                }
            }
        });
        loadLocalTorrents();
    }

    private void showAddDialog(final TorrentFile file) {
        // Hides the tip of an earlier success while a new add is being confirmed.
        mAddTipsLayout.setVisibility(View.GONE);
        new MiDialog.Builder(this)
                .title(R.string.title_add_bt_to_task)
                .content(file.getFileName())
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        if (mLoginSession == null) {
                            return;
                        }
                        showLoading(R.string.loading, true);
                        QbtManageTaskAPI api = new QbtManageTaskAPI(mLoginSession);
                        api.setOnListener(btListener);
                        // Uploads the phone file by path; success sets isAriaDownload to false, so
                        // "see tasks" opens the torrent tab.
                        api.uploadBtTorrent(file.getFilePath(), file.getFileName());
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Searches the phone's storages (and the app's download folder) for .torrent files, grouped by folder. */
    private void loadLocalTorrents() {
        // A new list, so adding the download folder below leaves the SD card list itself
        // unchanged.
        final List<File> roots = new ArrayList<File>(SDCardUtils.getSDCardList());
        if (mLoginSession != null && mLoginSession.getDownloadPath() != null) {
            roots.add(new File(mLoginSession.getDownloadPath()));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // TreeMap keyed by folder path, with a TreeSet of files per folder: folders come
                // out sorted by path, files in File order, and a folder reached from two roots is
                // listed once.
                final TreeMap<String, TreeSet<File>> found = new TreeMap<>();
                for (File root : roots) {
                    findTorrents(root.getAbsoluteFile(), TORRENT_SCAN_DEPTH, found);
                }
                final List<TorrentSection> sections = new ArrayList<>();
                for (Map.Entry<String, TreeSet<File>> dir : found.entrySet()) {
                    // Example: /a/x.torrent, /a/y.torrent and /b/z.torrent become [header /a, x,
                    // y, header /b, z].
                    sections.add(new TorrentSection(1, false, dir.getKey()));
                    for (File file : dir.getValue()) {
                        sections.add(new TorrentSection(new TorrentFile(file)));
                    }
                }
                // The list is swapped on the UI thread because the adapter reads it there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTorrentList.clear();
                        mTorrentList.addAll(sections);
                        mEmptyLayout.setVisibility(sections.isEmpty() ? View.VISIBLE : View.GONE);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * depth counts folder levels still allowed below dir: starting at 4, files in the root and in
     * folders up to four levels under it are found. A folder met at depth 0 is neither entered nor
     * matched.
     */
    private static void findTorrents(File dir, int depth, Map<String, TreeSet<File>> found) {
        File[] files = dir.listFiles();
        // listFiles gives null for folders that can't be read; the loop condition then skips them.
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            // Hidden files and hidden folders are both skipped.
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory() && depth > 0) {
                findTorrents(f, depth - 1, found);
            } else if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".torrent")) {
                // Files are grouped under the path of the folder that holds them.
                if (!found.containsKey(dir.getPath())) {
                    found.put(dir.getPath(), new TreeSet<File>());
                }
                found.get(dir.getPath()).add(f);
            }
        }
    }
}
