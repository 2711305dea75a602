package com.garvevik.war;

// TODO skeleton
public class SoundboardService extends AudioService {
}
