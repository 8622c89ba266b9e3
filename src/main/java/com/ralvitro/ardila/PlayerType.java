package com.ralvitro.ardila;

/**
 * How podcast episodes are played: streamed from their URL, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
