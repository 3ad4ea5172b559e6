// Stand-in for Paper's DialogResponseView: the inputs a dialog sent back with a click (the stand-in's dialogs have none).
package io.papermc.paper.dialog;

public interface DialogResponseView {
}
