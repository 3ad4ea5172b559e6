// Stand-in for Paper's RegistryBuilderFactory: hands out the builder a registry entry (here a dialog) is built with.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    B empty();
}
