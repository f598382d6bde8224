package com.ralvevo.verticaltextview;
