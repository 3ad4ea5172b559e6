// Stand-in for Paper's DialogRegistryEntry: a dialog's base and type, set through its Builder.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    interface Builder extends DialogRegistryEntry {
        Builder base(DialogBase base);
        Builder type(DialogType type);
    }
}
