// Stand-in for Paper's DialogAction: what a dialog button does; here a custom click running server code.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

import standin.StandinDialog;

public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new StandinDialog.ClickAction(callback, options);
    }

    interface CustomClickAction extends DialogAction {
    }
}
