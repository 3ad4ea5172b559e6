// Stand-in for Paper's ActionButton: a dialog button with its label, tooltip, width and action.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

import standin.StandinDialog;

public interface ActionButton {
    static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        return new StandinDialog.Button(label, tooltip, width, action);
    }
}
