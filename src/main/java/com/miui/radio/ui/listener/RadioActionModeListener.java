package com.miui.radio.ui.listener;

import java.util.ArrayList;

/**
 * Owner callbacks for the multi-choice list listener. Returning true from onActionItemClicked
 * makes that listener finish the action mode.
 */
public interface RadioActionModeListener {
    /**
     * Enter into MultiChoiceMode
     */
    void onEnterActionMode();

    /**
     * Exit from MultiChoiceMode
     */
    void onExitActionMode();

    /**
     * Handle Click event for every item
     *
     * @param id             item id
     * @param checkPositions position array
     * @return action success or fail
     */
    boolean onActionItemClicked(int id, int[] checkPositions);

    /**
     * Tells whether current Listener support entering MultiChoiceMode
     *
     * @return true supports MultiChoiceMode
     */
    boolean supportActionMode();

    /**
     * Some actions are not supported by a particular owner
     * and should be disabled
     *
     * @return Action item id LIST
     */
    ArrayList<Integer> getUnsupportActions();
}
