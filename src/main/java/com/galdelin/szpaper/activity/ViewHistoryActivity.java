/*
 * Lists stored actions of one type, read from the actionType extra, as articles grouped under date
 * headers in a pull-to-refresh expandable list. Rows come from DBDataHelper 20 at a time into
 * list. dealAttrs regroups all of list into items, and the nested adapter renders items, so each
 * reload runs the query, then dealAttrs, then setItems. Pull-down reloads the first page and
 * pull-up appends the next. A row's delete button removes one action and reloads. The trash button
 * clears every action of the type on a worker thread and reports back through the handler.
 * Clicking a row opens the article detail screen.
 */
package com.galdelin.szpaper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.entity.UserAction;
import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.widget.XProgressDialog;
import com.galdelin.util.mylistview.PullToRefreshBase;
import com.galdelin.util.mylistview.PullToRefreshExpandableListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录
 */
public class ViewHistoryActivity extends BaseActivity implements View.OnClickListener {
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Formats each attribute's date both as the group key and as the group header text, so two
     * attributes fall in one group only when they share a calendar day.
     */
    private static final SimpleDateFormat SDFF = new SimpleDateFormat("yyyy年MM月dd日");
    private PullToRefreshExpandableListView pre_1;
    private XProgressDialog dialog;

    private ExpandableListView listView;

    /**
     * Date groups built by dealAttrs. The adapter was given this same list, and dealAttrs clears
     * and refills it in place rather than replacing it.
     */
    private List<Item> items = new ArrayList<>();
    /**
     * Flat list of every attribute loaded so far across pages; dealAttrs regroups it as a whole.
     */
    private List<Attribute> list;
    private HistorySimpleAdapter adapter;
    private String currDate;

    /**
     * Number of 20-row pages loaded; pull-down resets it to 1 and pull-up increments it before
     * fetching.
     */
    private int pageIndex = 1;

    /**
     * Action type code from the intent; it is passed through ActionType.get on every query and
     * delete.
     */
    int type;

    /**
     * The child is an Attribute, and its article id becomes the extra for ArticleDetailActivity.
     */
    private ExpandableListView.OnChildClickListener itemClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Attribute item = (Attribute) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
            Intent intent = new Intent(ViewHistoryActivity.this, ArticleDetailActivity.class);
            intent.putExtra(ArticleDetailActivity.ARG_ARTICLE_ID, item.getArticle().getArticleId());
            startActivity(intent);
            return true;
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Delete succeeded: both the flat list and the groups are emptied, which leaves
                // the list blank.
                case 0:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    list.clear();
                    items.clear();
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    break;
                // Delete failed: only the dialog is closed, and the shown rows stay.
                case 1:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };
    /**
     * Per-row delete; the button tag carries the article id set in getChildView. Every page
     * loaded so far is reloaded.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is cast to Long because getChildView stored the article id there.
            DBDataHelper.init(ViewHistoryActivity.this).deleteAction(new UserAction(ActionType.get(type), (Long) v.getTag()));
            // Page 1 is fetched with a size of 20 times pageIndex, so after three pages one query
            // asks for 60 rows.
            list = DBDataHelper.getInstance().getAttributes(ActionType.get(type), 20 * pageIndex, 1);
            dealAttrs(list);
            adapter.setItems(items);
            for (int i = 0; i < items.size(); i++) {
                listView.expandGroup(i);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_viewhistory);

        initView();

        initData();
    }

    private void initView() {
        View v_back = findViewById(R.id.a_viewhistory_back_rl);
        ImageButton btn_back = findViewById(R.id.a_viewhistory_back);

        v_back.setOnClickListener(this);
        btn_back.setOnClickListener(this);

        ImageButton btn_trash = findViewById(R.id.a_viewhistory_trash);
        View v_trash = findViewById(R.id.a_viewhistory_trash_rl);

        v_trash.setOnClickListener(this);
        btn_trash.setOnClickListener(this);

        pre_1 = findViewById(R.id.lv_1);

        listView = pre_1.getRefreshableView();
    }

    private void initData() {
        // Defaults to 1 when the extra is absent. Only 1 and 5 set a title and an empty-state
        // image; any other value leaves both as the layout has them.
        type = getIntent().getIntExtra("actionType", 1);
        View v_empty = LayoutInflater.from(this).inflate(R.layout.view_empty, null);
        ImageView iv_empty = (ImageView) v_empty.findViewById(R.id.iv_empty);
        switch (type) {
            case 1:
                ((TextView) findViewById(R.id.a_viewhistory_name)).setText("浏览历史");
                // isDay chooses between the day and night versions of the empty-state image.
                if (isDay()) {
                    iv_empty.setImageResource(R.drawable.other_default_pic_history);
                } else {
                    iv_empty.setImageResource(R.drawable.other_default_pic_history_night);
                }
                break;
            case 5:
                ((TextView) findViewById(R.id.a_viewhistory_name)).setText("我的收藏");
                if (isDay()) {
                    iv_empty.setImageResource(R.drawable.other_default_pic_collection);
                } else {
                    iv_empty.setImageResource(R.drawable.other_default_pic_collection_night);
                }
                break;
        }
        pre_1.setEmptyView(v_empty);
        // The first page loads at creation, before any refresh, so the list is filled as soon as
        // the screen opens.
        list = DBDataHelper.getInstance().getAttributes(ActionType.get(type), 20, pageIndex);
        dealAttrs(list);
        // This constructor takes the row delete listener, and each child's delete button gets it.
        adapter = new HistorySimpleAdapter(this, items, onClickListener);
        listView.setAdapter(adapter);
        // Groups start collapsed, so each one is expanded to show its rows.
        for (int i = 0; i < items.size(); i++) {
            listView.expandGroup(i);
        }
        listView.setOnChildClickListener(itemClickListener);
        pre_1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                pageIndex = 1;
                // Replaces list with page 1, dropping any pages appended earlier.
                list = DBDataHelper.getInstance().getAttributes(ActionType.get(type), 20, pageIndex);
                dealAttrs(list);
                // The query and regrouping run in the callback itself; only the adapter update and
                // ending the indicator are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                        pre_1.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                pageIndex++;
                // The next page is appended and the whole list is regrouped. A date that spans a
                // page boundary stays one group, because grouping looks at the combined list.
                list.addAll(DBDataHelper.getInstance().getAttributes(ActionType.get(type), 20, pageIndex));
                dealAttrs(list);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                        pre_1.onRefreshComplete();
                    }
                });
            }
        });
    }

    /**
     * Groups consecutive attributes that share a formatted date, and does not sort them. Dates A,
     * A, B, A give three groups: A with two, B with one, A with one. A null list leaves items as
     * it was.
     */
    private void dealAttrs(List<Attribute> atts) {
        if (atts != null) {
            items.clear();
            // Reset so the first attribute always starts a new group.
            currDate = null;
            // Index of the newest group; it becomes 0 with the first attribute, so the add below
            // always has a group to target.
            int i = -1;
            for (Attribute attribute : atts) {
                String time = SDFF.format(attribute.getDate());
                if (TextUtils.isEmpty(currDate) || !currDate.equals(time)) {
                    Item item = new Item();
                    item.setText(time);
                    item.setAttributes(new ArrayList<Attribute>());
                    items.add(item);
                    currDate = time;
                    i++;
                }
                items.get(i).getAttributes().add(attribute);
            }
        }
    }

    private void trash() {
        dialog = new XProgressDialog(this);
        dialog.setMsg("清空中请稍候...");
        dialog.show();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Deletes every stored action of the current type on a worker thread; the handler
                // turns the result into a UI update.
                boolean flag = DBDataHelper.getInstance().deleteAttributes(ActionType.get(type));
                if (flag) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_viewhistory_back_rl:
            case R.id.a_viewhistory_back:
                finish();
                break;
            case R.id.a_viewhistory_trash:
            case R.id.a_viewhistory_trash_rl:
                trash();
                break;
        }
    }

    /**
     * Renders items: each Item is a date header, and each Attribute is an article row with a
     * delete button.
     */
    private static class HistorySimpleAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<Item> items;
        private View.OnClickListener clickListener;

        public HistorySimpleAdapter(Context context, List<Item> items, View.OnClickListener onClickListener) {
            this.items = items;
            this.context = context;
            clickListener = onClickListener;
        }

        public List<Item> getItems() {
            return items;
        }

        /**
         * Replaces the reference and redraws. With the activity's own items list, which dealAttrs
         * mutates in place, this only redraws.
         */
        public void setItems(List<Item> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).getAttributes().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every child reports id 0 and hasStableIds is false, so rows are tracked by position
            // only.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Attribute item = items.get(groupPosition).getAttributes().get(childPosition);
            // A new row is inflated on every call and convertView is not used, so no tag or
            // listener carries over between rows.
            View itemView = LayoutInflater.from(context).inflate(R.layout.expand_item, null);
            TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_title.setText(item.getArticle().getTitle());
            Button btn_del = (Button) itemView.findViewById(R.id.delete);
            // Holds the article id so the shared delete listener knows which action to remove.
            btn_del.setTag(item.getArticle().getArticleId());
            btn_del.setOnClickListener(clickListener);
            return itemView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return items.get(groupPosition).getAttributes().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String text = items.get(groupPosition).getText();
            View itemView = LayoutInflater.from(context).inflate(R.layout.expand_title, null);
            TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_title.setText(text);
            ImageView iv_up = (ImageView) itemView.findViewById(R.id.iv_up);
            // The arrow icon follows the group's current expanded state each time the header is
            // drawn.
            if (isExpanded) {
                iv_up.setImageResource(R.drawable.boardside_btn_off);
            } else {
                iv_up.setImageResource(R.drawable.boardside_btn_on);
            }
            return itemView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * One date group: text is the formatted day and attributes are the rows from that day, in list
     * order.
     */
    static class Item {
        public List<Attribute> attributes;
        public String text;

        public List<Attribute> getAttributes() {
            return attributes;
        }

        public void setAttributes(List<Attribute> attributes) {
            this.attributes = attributes;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
