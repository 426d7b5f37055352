package com.mivorio.dev528355.app506243;

/**
 * How the screens play their tracks; the setting "player_type" names one of these.
 */
public enum PlayerType {
    STREAM
}
