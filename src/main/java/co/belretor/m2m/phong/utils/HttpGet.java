package co.belretor.m2m.phong.utils;

public class HttpGet {
}
