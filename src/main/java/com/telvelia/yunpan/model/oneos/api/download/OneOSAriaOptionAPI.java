/*
 * Changes one aria2 task's options by handing the command to a fresh OneOSAriaTaskAPI and relaying
 * its start, success and failure to this class's own listener; the JSON-RPC result text is
 * dropped, so callers learn only that the change went through.
 */
package com.telvelia.yunpan.model.oneos.api.download;

import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.aria.AriaCmd;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

/**
 * Changes the options of one aria2 task (a SET_TASK_OPTION command: gid and its option object).
 */
public class OneOSAriaOptionAPI extends OneOSBaseAPI {
    /**
     * Kept because each setAriaTaskOption call builds a new task API that needs the same session.
     */
    private final LoginSession loginSession;
    private OnTaskListener onListener;

    public OneOSAriaOptionAPI(LoginSession loginSession) {
        super(loginSession);
        this.loginSession = loginSession;
    }

    public void setOnListener(OnTaskListener onListener) {
        this.onListener = onListener;
    }

    public void setAriaTaskOption(AriaCmd cmd) {
        OneOSAriaTaskAPI api = new OneOSAriaTaskAPI(loginSession);
        api.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
            @Override
            public void onStart(String url) {
                // Copies the task API's request URL into this object's url field, so both report
                // the same address.
                OneOSAriaOptionAPI.this.url = url;
                if (onListener != null) {
                    onListener.onStart(url);
                }
            }

            @Override
            public void onSuccess(String url, String result) {
                if (onListener != null) {
                    onListener.onSuccess(url);
                }
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                if (onListener != null) {
                    onListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
        // The command is sent as given; nothing here checks that its action is SET_TASK_OPTION.
        api.doOperateAriaTask(cmd);
    }

    public interface OnTaskListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
