// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
