/*
 * One shared instance maps a tag request to a push SDK call by its action code. The caller's
 * sequence number is passed through so the SDK's answer can be matched to the request.
 */
package com.velvefen.customer.jpush;

import android.content.Context;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/**
 * Carries tag operations to the push service: action 2 sets the tags, action 4 cleans them.
 */
public class TagAliasOperatorHelper {
    public static final int ACTION_SET = 2;
    public static final int ACTION_CLEAN = 4;
    private static final TagAliasOperatorHelper INSTANCE = new TagAliasOperatorHelper();

    public static class TagAliasBean {
        public int action;
        public Set<String> tags;
        public boolean isAliasAction;
    }

    public static TagAliasOperatorHelper getInstance() {
        return INSTANCE;
    }

    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        // Alias requests are dropped without a call; only tag actions reach the SDK.
        if (tagAliasBean.isAliasAction) {
            return;
        }
        switch (tagAliasBean.action) {
            case ACTION_SET:
                JPushInterface.setTags(context, sequence, tagAliasBean.tags);
                break;
            case ACTION_CLEAN:
                JPushInterface.cleanTags(context, sequence);
                break;
            default:
                // Any other action code is logged as a warning and nothing is sent.
                Logger.w("TagAliasOperatorHelper", "unsupported tag action " + tagAliasBean.action);
                break;
        }
    }
}
