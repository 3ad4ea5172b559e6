// Stand-in for Paper's PlainMessageDialogBody: a line of text in a dialog's body.
package io.papermc.paper.registry.data.dialog.body;

public interface PlainMessageDialogBody extends DialogBody {
}
