// Stand-in for Paper's Dialog: a dialog built in code, shown with Audience.showDialog.
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;

import net.kyori.adventure.dialog.DialogLike;

import standin.StandinDialog;

public interface Dialog extends DialogLike {
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        return StandinDialog.create(value);
    }
}
