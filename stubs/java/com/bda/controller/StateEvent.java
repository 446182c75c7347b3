// Stands in for the MOGA controller SDK's StateEvent (com.bda.controller).
package com.bda.controller;

public class StateEvent {
}
