/*
 * Names the single way episodes are played, which is streaming.
 */
package com.ralvitro.ardila;

/**
 * How podcast episodes are played: streamed from their URL.
 */
public enum PlayerType {
    STREAM
}
