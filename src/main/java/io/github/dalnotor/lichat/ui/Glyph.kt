/*
 * Enumerates a fixed set of icon names; the enum holds no data or behaviour, so each constant is
 * only a key.
 */
package io.github.dalnotor.lichat.ui

enum class Glyph {
    Back, Chevron, Search, Compose, Filter, FilterOn, Inbox, Inboxes, Sent, Drafts, Trash,
    Archive, Junk, Folder, Flag, Star, Reply, ReplyAll, Forward, Move, Paperclip, More,
    Envelope, ArrowUp, Shield, Close, Check, Photo, Calendar, Clock, Handle, Person,
    Cart, Megaphone, Tag, Gear, BellOff, Lock, Seal, Share, Bell, Plus, Mic, Play, Pause, Stop,
    Document, Camera, QrCode, Keypad,
}
