/*
 * Shows a paged list of questions for one course; a type index picks the URL suffix. The first
 * page loads when the view is created, pull-to-refresh reloads from the start, and scrolling near
 * the end asks for the next page while more remain. Each QuestionTask sets paging flags and a
 * placeholder in onPreExecute and undoes them in afterPost, which also runs on cancel. It then
 * replaces or appends questions from the reply and switches between the list and an empty-state
 * text. curPage and pageTotal are taken from each reply.
 */
package com.melsatec.online.ui.question;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.adapter.QuestionAdapter;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Question;
import com.melsatec.online.net.NetTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FgtQuestionList extends Fragment {
    private static final String QUESTION_TYPE = "QUESTION_TYPE";
    private static final String TAG = "FgtQuestionList";
    /**
     * Indexed by the type argument 0 to 3; type 2 gives /question/<course id>/myAnswer and type 0
     * gives the bare course path.
     */
    public static final String[] types = {"", "/myQuestion", "/myAnswer", "/myBest"};

    private Course course;
    private String url;

    private RecyclerView recyclerView;
    private QuestionAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmptyView;
    private ArrayList<Question> questionsList;

    /**
     * isRefreshing and isLoading block a second refresh or next-page load while one is already
     * running.
     */
    private boolean isRefreshing = false;
    private boolean isLoading = false;
    private int curPage = 0;
    /**
     * How close to the end, in items, the first visible item may get before the next page is
     * requested.
     */
    private int visibleThreshold = 1;
    /**
     * Stays 0 until the first reply, and also when a reply has no pageCount, so no further pages
     * are requested.
     */
    private int pageTotal = 0;


    public static FgtQuestionList newInstance(Course course, int type) {
        FgtQuestionList fragment = new FgtQuestionList();
        Bundle args = new Bundle();
        args.putParcelable("course", course);
        args.putInt(QUESTION_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public FgtQuestionList() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int type = getArguments().getInt(QUESTION_TYPE);
            // Only indexes 0 to 3 exist in types.
            if (type > 3 || type < 0) {
                Log.e(TAG, "type not permitted");
                getActivity().finish();
            }
            course = getArguments().getParcelable("course");
            if (course == null) {
                Log.e(TAG, "no Course");
                getActivity().finish();
            }
            url = "/question/" + course.getID() + types[type];
        }
        // This one list instance is shared with the adapter, and QuestionTask changes it in place.
        this.questionsList = new ArrayList<Question>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fgt_question_list, container, false);
        tvEmptyView = (TextView) rootView.findViewById(R.id.question_list_empty);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.keju_green);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe made while a refresh task is running is only logged.
                if (isRefreshing)
                    Log.d(TAG, "ignore manually update!");
                else
                    refreshPage();
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // With 20 items, 5 child views and the first visible item at 14, 20-5 = 15 <=
                // 14+1, so page curPage+1 loads if curPage < pageTotal; isLoading stops repeats
                // while that request runs.
                if (!isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) &&
                        curPage < pageTotal) {
                    // End has been reached, load the next page
                    Log.i(TAG, "scroll to end  load page " + (curPage + 1));
                    loadPage(curPage + 1);
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new QuestionAdapter(getActivity(), course);
        // The adapter is given the list before the first load, so it later reads the same instance
        // that the tasks fill.
        adapter.setQuestionsList(questionsList);
        recyclerView.setAdapter(adapter);

        // Fetches page 1 each time the view is created.
        loadPage();

        return rootView;
    }

    private void refreshPage() {
        // A refresh sends an empty params string instead of a page object; the page that comes
        // back is read from the reply.
        QuestionTask task = new QuestionTask(url, "");
        task.setType(QuestionTask.REFRESH);
        task.execute();
    }

    private void loadPage() {
        loadPage(1);
    }

    /**
     * Posts {"page": n}. Page 1 is a FIRST load that replaces the list, and any other page is an
     * ADD that appends.
     */
    private void loadPage(int page) {
        JSONObject para = new JSONObject();
        try {
            para.put("page", page);
            QuestionTask task = new QuestionTask(url, para.toString());
            if (page == 1)
                task.setType(QuestionTask.FIRST);
            else
                task.setType(QuestionTask.ADD);


            task.execute();
        } catch (JSONException e) {
            Log.e("TAG", "JSONException put page error");
        }
    }

    class QuestionTask extends NetTask{
        public static final int REFRESH = 1;
        public static final int FIRST = 2;
        public static final int ADD = 3;

        private int type;
        private String params;

        public QuestionTask(String urlString, String params) {
            super(urlString, params);
            this.params = params;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Undoes what onPreExecute set up for the same type. For ADD it removes the last list
         * entry, which is the null placeholder, so it has to run before new questions are
         * appended.
         */
        private void afterPost(int type) {
            switch (type) {
                case REFRESH:
                    swipeRefreshLayout.setRefreshing(false);
                    isRefreshing = false;
                    break;
                case ADD:
                    isLoading = false;
                    questionsList.remove(questionsList.size() - 1);
                    adapter.notifyItemRemoved(questionsList.size());
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            switch (type) {
                case REFRESH:
                    isRefreshing = true;
                    curPage = 1;
                    break;
                case FIRST:
                    curPage = 1;
                    break;
                case ADD:
                    isLoading = true;
                    // A null entry is appended as a placeholder row at the end while the page
                    // loads; afterPost removes it.
                    questionsList.add(null);
                    adapter.notifyItemInserted(questionsList.size() - 1);
                    break;
                default:
                    break;
            }
            Log.i(TAG, "Start QuestionTask page: " + params);
        }

        @Override
        protected void onCancelled() {
            // Cancelling still has to clear the flags and the placeholder, or later refreshes and
            // page loads would stay blocked.
            afterPost(type);
        }

        @Override
        protected void onPostExecute(String s) {
            if (getActivity() != null) {
                Log.i(TAG, "End QuestionTask page: " + params + " return " + s);
                // Runs first, so the ADD placeholder is gone before results are appended and the
                // empty check below counts only real items.
                afterPost(type);
                JSONObject response;
                // On a failed request the existing list is kept; only the visibility of the list
                // and the empty text is updated.
                if (s == null ||  s.equals("failed") ||  s.equals("Network not connected")) {
                    if (questionsList.isEmpty()) {
                        recyclerView.setVisibility(View.GONE);
                        tvEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        tvEmptyView.setVisibility(View.GONE);
                    }
                } else {
                    try {
                        response = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Missing fields default to 0, which stops further page loads.
                    curPage = response.optInt("page", 0);
                    pageTotal = response.optInt("pageCount", 0);
                    // REFRESH and FIRST replace the list; ADD keeps it and appends.
                    if (type == REFRESH || type == FIRST) {
                        Log.i(TAG, "Clear QuestionList QuestionTask page: " + params);
                        questionsList.clear();
                    }
                    // Insertion starts at the old size: 10 existing items plus 10 new ones
                    // notifies positions 10 to 19.
                    int previousCount = questionsList.size();
                    JSONArray questionsJSONArray = response.optJSONArray("question");
                    int size = questionsJSONArray.length();
                    Log.i(TAG, "Add " + size + " Question to questionList  QuestionTask page: " + params);
                    for (int i = 0; i < size; i++) {
                        questionsList.add(Question.fromQuestionList(questionsJSONArray.optJSONObject(i)));
                    }
                    adapter.setQuestionsList(questionsList);
                    if (type == REFRESH || type == FIRST)
                        adapter.notifyDataSetChanged();
                    adapter.notifyItemRangeInserted(previousCount, size);

                    if (questionsList.isEmpty()) {
                        recyclerView.setVisibility(View.GONE);
                        tvEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        tvEmptyView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
