// Stand-in for Paper's DialogBody: a part of a dialog's body; here only plain text.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

import standin.StandinDialog;

public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents) { return new StandinDialog.PlainBody(contents); }
}
