/*
 * Declares the class ImageCache with no members.
 */
package ru.allaro.rlrpg.app.util;

public class ImageCache {
}
