package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * A group of toggle actions, one per value, of which at most one is selected. Each action keeps
 * its Action.SELECTED_KEY in step with the selection, so radio menu items made from
 * {@link #getActions()} show it. Performing an action selects it; when that changes the
 * selection, the group's listeners get an ActionEvent whose source is the group and whose
 * command is the group's name.
 */
public class ToggleButtonActionGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Action[] actions;
    private final EventListenerList listeners = new EventListenerList();
    private int selectedIndex = -1;

    /**
     * @param name    the group's name, the command of its events
     * @param values  the values, each the action command of its action
     * @param labels  the actions' names, in the order of values
     */
    public ToggleButtonActionGroup(String name, String[] values, String[] labels) {
        this.name = name;
        actions = new Action[values.length];
        for (int i = 0; i < values.length; i++) {
            actions[i] = new ToggleAction(i, labels[i], values[i]);
        }
    }

    /**
     * The actions, one per value.
     */
    public Action[] getActions() {
        return actions.clone();
    }

    /**
     * The index of the selected value, -1 while none is selected.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects the value at index (-1: none) without telling the listeners.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < actions.length; i++) {
            actions[i].putValue(Action.SELECTED_KEY, Boolean.valueOf(i == index));
        }
    }

    /**
     * Adds a listener told when performing an action changes the selection.
     */
    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    private class ToggleAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private final int index;

        ToggleAction(int index, String label, String value) {
            super(label);
            this.index = index;
            putValue(Action.ACTION_COMMAND_KEY, value);
            putValue(Action.SELECTED_KEY, Boolean.FALSE);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            boolean changed = selectedIndex != index;
            // Also resets this action's state when a click has just unselected it.
            setSelectedIndex(index);
            if (changed) {
                ActionEvent event = new ActionEvent(ToggleButtonActionGroup.this,
                        ActionEvent.ACTION_PERFORMED, name);
                for (ActionListener l : listeners.getListeners(ActionListener.class)) {
                    l.actionPerformed(event);
                }
            }
        }
    }
}
