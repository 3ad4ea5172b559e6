// Stand-in for Paper's MultiActionType: a dialog showing a list of buttons in columns.
package io.papermc.paper.registry.data.dialog.type;

public interface MultiActionType extends DialogType {
}
