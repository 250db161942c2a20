/*
 * Declares the four claim roles, from VISITOR through OWNER.
 */
package dev.telreren.claim;

public enum ClaimRole {
    VISITOR,
    MEMBER,
    MANAGER,
    OWNER
}
