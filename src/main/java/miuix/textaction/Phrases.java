/*
 * Adds a frequent-phrases item to the text selection menu and offers saved phrases for insertion
 * into the text view. A click on the item binds the phrase service. If the bind succeeds, the
 * service draws its own popup through a remote interface, reports the chosen phrase back through a
 * callback, and is unbound when that popup is dismissed. If the bind fails, phrases are loaded by
 * an async query and shown in a local floating list, or the add-phrase screen opens when there are
 * none. The floating window is kept in mWindow and is dismissed when the action finishes.
 */
package miuix.textaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.phrase.query.QueryPhraseListener;
import com.miui.phrase.query.QueryPhraseTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import miuix.animation.Folme;
import miuix.floatingwindow.FloatingWindow;

public class Phrases extends TextAction {
    public static final String ACTION_PHRASE_SERVICE = "com.miui.phrase.PhraseService";
    public static final String PHRASE_PACKAGE_NAME = "com.miui.phrase";

    private static final int MENU_ITEM_FREQUENT_PHRASES = 11;

    private static final String TAG = Phrases.class.getSimpleName();

    /**
     * Created once per action so that bindService and unbindService receive the same connection
     * object; it holds this action only weakly.
     */
    private final ServiceConnection mConnection = new PhrasesServiceConnection(this);

    /**
     * Holds the last query result and stays null until a query completes; the list adapter and the
     * height calculation both read it.
     */
    private ArrayList<String> mPhrases;
    private FloatingWindow mWindow;

    /**
     * Kept so that a request made while a query is still running does not start another task.
     */
    private QueryPhraseTask mQueryPhraseTask;

    /**
     * Called once the service is connected. It gives the service the selection's rect on screen
     * and the root view's visible frame, clamped to the display, so the service can place its
     * popup. A failed remote call is only logged, and the service stays bound.
     */
    private void showPhrasePop(IPhraseInterface i) {
        View actionModeTopView = getActionView().getView().getRootView();
        Rect topRectInWindowOnScreen = new Rect();
        actionModeTopView.getWindowVisibleDisplayFrame(topRectInWindowOnScreen);
        ensureWindowDisplayInScreen(topRectInWindowOnScreen);
        // A new callback stub is made for each popup; it reaches this action only through a weak
        // reference.
        IPhrasePopCallback.Stub callback = new PhrasePopCallback(this);
        try {
            i.showPhrasePop(callback, getContentRectOnScreen(), topRectInWindowOnScreen);
        } catch (RemoteException e) {
            Log.w(TAG, "showPhrasePop: " + e.getMessage());
        }
    }

    /**
     * Receives popup events from the service and holds the action weakly, so every event is
     * ignored once the action has been collected.
     */
    private static class PhrasePopCallback extends IPhrasePopCallback.Stub {
        private final WeakReference<Phrases> mPhrasesWeakReference;

        public PhrasePopCallback(Phrases p) {
            mPhrasesWeakReference = new WeakReference<Phrases>(p);
        }

        @Override
        public void onPhraseSelected(final String phrase) throws RemoteException {
            if (mPhrasesWeakReference.get() == null) {
                return;
            }
            // Binder calls arrive on a binder thread, so the insert is posted to the text view's
            // thread. The reference is checked again inside the runnable because it can be cleared
            // before the runnable runs.
            mPhrasesWeakReference.get().getActionView().getView().post(new Runnable() {
                @Override
                public void run() {
                    if (mPhrasesWeakReference.get() != null) {
                        mPhrasesWeakReference.get().commitPhraseToTextView(phrase);
                    }
                }
            });
        }

        @Override
        public void onPopDismissed() throws RemoteException {
            // Dismissal of the service popup is where the service is unbound after a successful
            // bind.
            if (mPhrasesWeakReference.get() != null) {
                mPhrasesWeakReference.get().unBindPhraseService();
            }
        }
    }

    /**
     * Clamps the rect in place to the real display size and changes only the edges that stick out.
     * For example, on a 1080x2400 display a frame of (-10, -24, 1200, 2500) becomes (0, 0, 1080,
     * 2400).
     */
    private void ensureWindowDisplayInScreen(Rect rect) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        if (rect.top < 0) {
            rect.top = 0;
        }
        if (rect.left < 0) {
            rect.left = 0;
        }
        if (rect.bottom > dm.heightPixels) {
            rect.bottom = dm.heightPixels;
        }
        if (rect.right > dm.widthPixels) {
            rect.right = dm.widthPixels;
        }
    }

    private void commitPhraseToTextView(final String phrase) {
        getActionView().insertContentToView(phrase);
    }

    @Override
    protected void onInvalidated() {
        Menu menu = getMenu();
        // The item is added only once per menu; later invalidations find it by id and skip the
        // add.
        boolean hasMenuItem = menu.findItem(miuix.phrases.R.id.frequent_phrases) != null;

        boolean isFeatureSupport = getActionView().isSupportFeature("phrase");

        if (isFeatureSupport && !hasMenuItem) {
            mMenuItem = menu.add(Menu.NONE, miuix.phrases.R.id.frequent_phrases, MENU_ITEM_FREQUENT_PHRASES,
                    miuix.phrases.R.string.frequent_phrases)
                    .setAlphabeticShortcut('f')
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The selection menu is dismissed before binding, so it is hidden
                            // while phrases are offered.
                            getActionMode().dismiss();
                            bindPhraseService();
                            return true;
                        }
                    });
            mMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    private void bindPhraseService() {
        Intent i = new Intent();
        i.setAction(ACTION_PHRASE_SERVICE);
        i.setPackage(PHRASE_PACKAGE_NAME);
        try {
            // BIND_AUTO_CREATE starts the service if needed. A false result means no matching
            // service could be bound, and the phrases are then queried and shown locally instead.
            // A SecurityException is only logged, so nothing is shown in that case.
            boolean ret = getContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
            if (!ret) {
                // we can not get valid phrase service now
                queryPhrases(getContext());
            }
        } catch (SecurityException e) {
            Log.e(TAG, "bindPhraseService : " + e.getMessage());
        }
    }

    private void unBindPhraseService() {
        getContext().unbindService(mConnection);
    }

    /**
     * Forwards the bound binder to showPhrasePop. On an unexpected disconnect it unbinds rather
     * than keep the binding alive waiting for the service to return.
     */
    private static class PhrasesServiceConnection implements ServiceConnection {
        private final WeakReference<Phrases> mPhrasesWeakReference;

        public PhrasesServiceConnection(Phrases p) {
            mPhrasesWeakReference = new WeakReference<Phrases>(p);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected");
            Phrases p = mPhrasesWeakReference.get();
            if (p != null) {
                p.showPhrasePop(IPhraseInterface.Stub.asInterface(iBinder));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.w(TAG, "onServiceDisconnected");
            Phrases p = mPhrasesWeakReference.get();
            if (p != null) {
                p.unBindPhraseService();
            }
        }
    }

    /**
     * Fallback used when the service cannot be bound. A new task starts only if none exists or the
     * last one has finished. While a task is running, further calls do nothing, and the running
     * task's own listener still delivers its result.
     */
    private void queryPhrases(Context context) {
        QueryPhraseListener listener = new QueryPhraseListener() {
            @Override
            public void onPostExecute(ArrayList<String> phraseNames) {
                // The result is stored before the checks because showPhrasePopupWindow and the
                // adapter read mPhrases. A null result shows nothing, and an empty list opens the
                // add-phrase screen instead of an empty popup.
                mPhrases = phraseNames;
                if (mPhrases == null || getContentRectOnScreen() == null) return;
                if (mPhrases.size() > 0) {
                    showPhrasePopupWindow();
                } else {
                    triggerToAddPhrases();
                }
            }
        };

        if (mQueryPhraseTask == null || mQueryPhraseTask.getStatus() == AsyncTask.Status.FINISHED ) {
            mQueryPhraseTask = new QueryPhraseTask(context, listener);
            mQueryPhraseTask.execute();
        }
    }

    /**
     * Attaches touch feedback at scale 1.0 that responds to the view's own touches.
     */
    private static void addFolmeAnim(View v) {
        Folme.useAt(v).touch().setScale(1.0f).handleTouchOf(v);
    }

    private void triggerToAddPhrases() {
        Intent intent = com.miui.phrase.query.Phrases.Utils.getAddPhraseIntent();
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Builds the local list from mPhrases, gives it a fixed width and the height from
     * getMaxPhraseListHeight, and shows it in a floating window placed at the selection's rect on
     * screen.
     */
    private void showPhrasePopupWindow() {
        final Context context = getContext();
        ViewGroup layout = (ViewGroup)LayoutInflater.from(context).inflate(miuix.phrases.R.layout.phrase_list, null);
        final ImageButton editBtn = layout.findViewById(miuix.phrases.R.id.edit_phrase);
        final ImageButton addBtn = layout.findViewById(miuix.phrases.R.id.add_phrase);

        // Password fields get the list without the edit and add buttons.
        if (getActionView().isPasswordInputType()) {
            editBtn.setVisibility(View.GONE);
            addBtn.setVisibility(View.GONE);
        } else {
            editBtn.setVisibility(View.VISIBLE);
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = com.miui.phrase.query.Phrases.Utils.getPhraseEditIntent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    mWindow.dismiss();
                }
            });

            addBtn.setVisibility(View.VISIBLE);
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerToAddPhrases();
                    mWindow.dismiss();
                }
            });

            addFolmeAnim(addBtn);
            addFolmeAnim(editBtn);
        }

        ListView lv = layout.findViewById(android.R.id.list);
        lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        PhraseAdapter adapter = new PhraseAdapter(context, mPhrases);
        lv.setAdapter(adapter);
        // Picking an item inserts its text into the view and closes the window.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String paste =(String)parent.getAdapter().getItem(position);
                commitPhraseToTextView(paste);
                mWindow.dismiss();
            }
        });

        final int phraseListWidth = context.getResources().getDimensionPixelSize(miuix.phrases.R.dimen.phrase_list_width);
        final int phraseListHeight = getMaxPhraseListHeight(context);
        // The same width and height are set on the layout and passed to show, so the list height
        // is capped; items beyond that height scroll inside the ListView.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(phraseListWidth, phraseListHeight);
        layout.setLayoutParams(params);

        // Only one floating window is kept. An earlier one is closed before mWindow is replaced,
        // otherwise it would stay open with no reference left to dismiss it.
        if (mWindow != null) {
            mWindow.dismiss();
        }

        mWindow = new FloatingWindow(context, getContentRectOnScreen());
        mWindow.show(getActionView().getView(), layout, phraseListWidth, phraseListHeight);
        // A tap outside the list finishes the whole action mode, not just the window.
        mWindow.setOnUnTouchableClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                safeFinishActionMode();
            }
        });
    }

    /**
     * mPhrases must be non-null. Example with header 40, item 50 and last item 60 px: 1 phrase
     * gives 90, 2 give 140, 3 give 200, 4 give 40+100+50+30 = 220, and 5 or more give
     * 40+100+50+25 = 215.
     */
    private int getMaxPhraseListHeight(Context context) {
        Resources res = context.getResources();
        int headerHeight = res.getDimensionPixelSize(miuix.phrases.R.dimen.phrase_list_header_height);
        int defaultItemHeight = res.getDimensionPixelSize(miuix.phrases.R.dimen.phrase_list_item_height);
        int defaultLastItemHeight = res.getDimensionPixelSize(miuix.phrases.R.dimen.phrase_list_item_last_height);
        // With an empty list no branch below matches, so the result is header plus two items, the
        // same as for two phrases.
        int baseHeight = headerHeight + defaultItemHeight + defaultItemHeight;
        int extraHeight = 0;
        if (mPhrases.size() == 1) {
            // header and a single item only
            baseHeight = headerHeight + defaultItemHeight;
        } else if (mPhrases.size() == 3) {
            // the third item is the last one
            extraHeight = defaultLastItemHeight;
        } else if (mPhrases.size() == 4) {
            // a full third item and half of the last one
            extraHeight = defaultItemHeight + defaultLastItemHeight/2;
        } else if (mPhrases.size() >= 5) {
            extraHeight = defaultItemHeight + defaultItemHeight/2;
        }
        return baseHeight + extraHeight;
    }

    private boolean isPasswordInputType(int inputType) {
        // Keeps only the class and variation bits, so extra flags such as multi-line do not change
        // the result. The value is then compared with three combinations: text password, web
        // password and number password.
        final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Adapter for the local list; each row is a single TextView inflated from phrase_list_item.
     */
    private static class PhraseAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private ArrayList<String> mPhraseList = null;

        private int mPaddingHorizontal;
        private int mPaddingVerticalLarge;
        private int mPaddingVerticalSmall;

        public PhraseAdapter(Context context, ArrayList<String> phraseList) {
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mPhraseList = phraseList;
            mPaddingHorizontal = context.getResources().
                    getDimensionPixelSize(miuix.phrases.R.dimen.phrase_list_padding_horizontal);
            mPaddingVerticalSmall = context.getResources().
                    getDimensionPixelSize(miuix.phrases.R.dimen.phrase_list_padding_vertical);
            mPaddingVerticalLarge = context.getResources().
                    getDimensionPixelSize(miuix.phrases.R.dimen.phrase_list_padding_vertical_last_bottom);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mPhraseList == null ? 0 : mPhraseList.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            return (mPhraseList != null && position < mPhraseList.size())
                    ? mPhraseList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // Rows are reused when the ListView passes convertView, so every property below is set
            // again on each call.
            if (convertView == null) {
                textView = (TextView) mInflater.inflate(miuix.phrases.R.layout.phrase_list_item,
                        parent, false);
            } else {
                textView = (TextView) convertView;
            }
            int paddingTop = mPaddingVerticalSmall;
            int paddingBottom;
            textView.setText((String)getItem(position));

            // The background level and bottom padding depend on the row's place in the list. A
            // lone row gets level 3, the first row 0, the last row 2 and any other row 1, and lone
            // and last rows get the larger bottom padding. For example, with three rows, positions
            // 0, 1 and 2 get levels 0, 1 and 2.
            if (getCount() == 1) {
                textView.getBackground().setLevel(3);
                paddingBottom = mPaddingVerticalLarge;
            } else if (position == 0) {
                textView.getBackground().setLevel(0);
                paddingBottom = mPaddingVerticalSmall;
            } else if (position == getCount()-1) {
                textView.getBackground().setLevel(2);
                paddingBottom = mPaddingVerticalLarge;
            } else {
                textView.getBackground().setLevel(1);
                paddingBottom = mPaddingVerticalSmall;
            }

            textView.setPaddingRelative(mPaddingHorizontal, paddingTop,
                    mPaddingHorizontal, paddingBottom);
            Folme.useAt(textView).touch().setScale(1.0f).handleTouchOf(textView);
            return textView;
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Closes the floating list when the action finishes so it does not outlive the selection;
        // a window already dismissed is left alone.
        if (mWindow != null && mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }
}
