// Stand-in for Paper's DialogType: how a dialog's buttons are laid out; here only a multi-action list.
package io.papermc.paper.registry.data.dialog.type;

import java.util.List;

import io.papermc.paper.registry.data.dialog.ActionButton;

import standin.StandinDialog;

public interface DialogType {
    static MultiActionTypeBuilder multiAction(List<ActionButton> actions) { return new StandinDialog.MultiActionBuilder(actions); }

    interface MultiActionTypeBuilder {
        MultiActionTypeBuilder columns(int columns);
        MultiActionType build();
    }
}
