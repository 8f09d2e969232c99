// Stand-in for the Paper API (no registry here serves it).
package io.papermc.paper.registry;

/** Hands out the builder that a registry entry is made with. */
public interface RegistryBuilderFactory<T, B> {
    B empty();
}
