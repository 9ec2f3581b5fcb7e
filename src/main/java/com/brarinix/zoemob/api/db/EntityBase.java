package com.brarinix.zoemob.api.db;

/**
 * Base database entity
 */
public class EntityBase {
   /**
    * Package-private, so only classes in this package can create entities.
    */
   EntityBase() {
        // Only visible inside the package.
    }
}
