/*
 * Shows a message through the flexible detail screen's own steps without questions: the views are
 * set up first, then the status buttons and the simple reply state are refreshed.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;

/**
 * A message that is not a flexible reply: its content, the simple reply button and the status
 * buttons, without questions.
 */
public class MessageDetailFragment extends FlexibleMessageDetailFragment {

    @Override
    public void setupMessageViews() {
        initViews();

        updateStatusButtons();
        updateSimpleReplyState();
    }
}
