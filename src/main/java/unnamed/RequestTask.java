package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;
import com.zenritor.bigdata.android.app.sidemenu.SlidingFragmentActivity;

import java.util.Map;

public class RequestTask {

    private BaseActivity activity;
    private BaseFragment fragment;
    private SlidingFragmentActivity slidingActivity;
    private Map<String,String> params;
    private String url;
    private Context context;

    private Boolean success;

    /**
     * Constructor for RequestTask.
     * @param activity BaseActivity object.
     * @param fragment BaseFragment object.
     * @param params post params.
     * @param url post url.
     */
    public RequestTask(BaseActivity activity,BaseFragment fragment, Map<String, String> params, String url){
        this.activity = activity;
        this.fragment = fragment;
        this.params = params;
        this.url = url;
        this.success = false;

        // With no activity, fragment must be non-null and attached, otherwise getContext() fails.
        if(activity == null){
            this.context = fragment.getContext().getApplicationContext();
        }else{
            this.context = activity;
        }

    }

    /**
     * Constructor for a request whose reply goes to a SlidingFragmentActivity.
     */
    public RequestTask(SlidingFragmentActivity slidingActivity, Map<String, String> params, String url){
        this.slidingActivity = slidingActivity;
        this.params = params;
        this.url = url;
        this.success = false;
        this.context = slidingActivity;
    }

    public void send() {
        AsyncTask asyncTask = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                return sendRequest((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((String) o);
            }

            protected String sendRequest(Void... voids){
                String result = "";
                try {
                    // if network is available, then send request, otherwise mark the request as failed.
                    if(HttpUtils.isNetworkAvailable(context) == false){
                        success = false;
                    }else{
                        // Set before the post, so a post that throws (no answer, refused, an
                        // HTTP error) is delivered too, as the time out marker the owners handle.
                        success = true;
                        result = HttpUtils.post(url, params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "TIME_OUT";
                }
                return result;
            }
            /**
             * Passes the response to whichever owner is set.
             * @param response
             */
            protected void handleResult(String response) {
                // Only the first non-null owner receives the result: activity, then fragment, then
                // slidingActivity.
                if(activity != null){
                    try {

                        // When there is no network, no owner is called at all.
                        if(success) {
                            if ("TIME_OUT".equals(response)) {


                                // The time out marker is passed on as is.
                                activity.onDataLoaded("TIME_OUT");

                            } else {

                                // After getting the response, the inner code will be executed.
                                activity.onDataLoaded(response);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if(fragment != null){
                    try {
                        if(success){
                            if("TIME_OUT".equals(response)){

                                // The time out marker is passed on as is.
                                fragment.onDataLoaded("TIME_OUT");
                            }else{


                                // After getting the response, the inner code will be executed.
                                fragment.onDataLoaded(response);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if(slidingActivity != null){
                    try {

                        if(success) {
                            if ("TIME_OUT".equals(response)) {


                                // The time out marker is passed on as is.
                                slidingActivity.onDataLoaded("TIME_OUT");

                            } else {

                                // After getting the response, the inner code will be executed.
                                slidingActivity.onDataLoaded(response);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        };

        asyncTask.execute(new Void[0]);
    }

    /**
     * Send a http request in silence, which sends http
     * request and ignores the result of http response.
     * @param params params to be requested.
     * @param url url to be requested.
     */

    public static void sendSilently(Map<String, String> params, String url){
        AsyncTask asyncTask = new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                return sendRequest((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onResult((String) o);
            }

            protected String sendRequest(Void... voids){
                String result = "";
                try {
                    // No network check is made here. Failures are only printed.
                    result = HttpUtils.post(url, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            /**
             * Callback after request is sent; the result is ignored.
             * @param result result got from http request.
             */
            protected void onResult(String result){}
        };

        asyncTask.execute(new Void[0]);
    }
}
