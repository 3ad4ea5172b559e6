// Stand-in for Paper's DialogBase: a dialog's title, body, escape and after-click behaviour.
package io.papermc.paper.registry.data.dialog;

import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;

import net.kyori.adventure.text.Component;

import standin.StandinDialog;

public interface DialogBase {
    static Builder builder(Component title) { return new StandinDialog.BaseBuilder(title); }

    interface Builder {
        Builder canCloseWithEscape(boolean canCloseWithEscape);
        Builder afterAction(DialogAfterAction afterAction);
        Builder body(List<? extends DialogBody> body);
        DialogBase build();
    }

    /**
     * Only CLOSE here; Paper also has NONE and WAIT_FOR_RESPONSE.
     */
    enum DialogAfterAction {
        CLOSE
    }
}
